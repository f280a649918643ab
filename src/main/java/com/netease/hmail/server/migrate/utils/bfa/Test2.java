/*
 * Offline conversion helpers that read exported text files from one fixed local directory and
 * write tab-separated or JSON-per-line files beside them. exportUser turns each '#'-started user
 * record into one tab-separated line. main runs example4, which builds a map from account.csv and
 * passes it to replaceForContacts to rewrite contact accounts. example4 then splits a 13-column
 * mail CSV into a teacher file keyed through that map and a student file keyed by the address
 * local part. Apart from currentPath, the only thing the methods share is the map passed between
 * them.
 */
package com.netease.hmail.server.migrate.utils.bfa;

import com.alibaba.fastjson.JSON;
import com.netease.hmail.common.utils.StringUtils;
import com.netease.hmail.server.migrate.contacts.EYouContact;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Test2 {

    private static final Logger LOG = LoggerFactory.getLogger(Test2.class);

    /**
     * Every input and output name in this class is appended directly to this directory, so the
     * value must end with a slash.
     */
    private static String currentPath = null;
    static {
        currentPath = "C:/Users/user/Desktop/doc/migrate/";
    }

    /*
     * Each user record starts with a '#' line, followed by "key: value" lines
     * (storeid, mail, mailprefix, userPassword, ...) up to an empty line.
     */
    public static void exportUser() throws Exception {
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(
                currentPath + "a_all_user")), "UTF-8"));

        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                currentPath + "a_all_user.export"), "UTF-8"));

        String line = null;
        long user_count = 0;
        // Lines before the first '#' and lines between records are ignored; only a line starting
        // with '#' opens a record.
        while ((line = br.readLine()) != null) {

            if (line.startsWith("#")) {

                String storeid = null;
                String mail = null;
                String userPassword = null;
                String mailprefix = null;

                // Key lines are read until an empty line or end of file, and the empty line is
                // consumed here. Records must therefore be separated by one; otherwise the next
                // '#' line is read as an ordinary key line and its fields overwrite this record's
                // fields.
                while ((line = br.readLine()) != null && !StringUtils.isEmpty(line)) {

                    // The value is everything after the prefix, kept untrimmed, so "storeid: 42"
                    // yields " 42" with its leading space.
                    if (line.startsWith("storeid:")) {
                        storeid = line.substring(line.indexOf("storeid:") + "storeid:".length());
                    }
                    if (line.startsWith("mail:")) {
                        mail = line.substring(line.indexOf("mail:") + "mail:".length());
                    }
                    if (line.startsWith("mailprefix")) {
                        mailprefix = line.substring(line.indexOf("mailprefix:") + "mailprefix:".length());
                    }
                    if (line.startsWith("userPassword:")) {
                        userPassword = line.substring(line.indexOf("userPassword::") + "userPassword::".length());
                    }
                }

                // <storeid>\t<prefix>\t<mail>\t<password>
                if (storeid != null && mail != null && userPassword != null) {
                    user_count++;
                    LOG.debug("{}, {}, {}", storeid, mailprefix, mail);
                    bw.write(storeid + "\t" + mailprefix + "\t" + mail + "\t" + userPassword + "\n");
                }

            }

        }

        LOG.debug("total : {}", user_count);

        // Closing the writer flushes the buffered lines; until then the output file may be
        // incomplete.
        br.close();
        bw.close();

    }

    /**
     * Reads one EYouContact JSON object per line from simpleFileName and writes each matched
     * contact to index.contact.teacher, with its account replaced by the userMap value. Unmatched
     * contacts are only printed and counted. The returned map is a new, empty map.
     */
    private static Map<String, String> replaceForContacts(String simpleFileName, Map<String,String> userMap) throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(
                currentPath + simpleFileName)), "UTF-8"));

        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                currentPath + "index.contact.teacher"), "UTF-8"));
        String line = null;
        int i = 0;
        int countMatched =0;
        while ((line = br.readLine()) != null) {
            EYouContact contact = JSON.parseObject(line, EYouContact.class);
            // Lines that fastjson parses to null, such as empty lines, are skipped without being
            // counted.
            if (contact == null) {
                continue;
            }
            String account = contact.getAccount();
            // For example, with userMap {t001 -> alice}, a contact whose account is t001 is
            // written with account alice; any account that is absent from the map is printed
            // instead.
            if (userMap.get(account) != null) {
                contact.setAccount(userMap.get(account));
                bw.write(JSON.toJSONString(contact));
                bw.write("\r\n");
                countMatched++;
            } else {
                System.out.println("contact Not mactched: " + account);
                i++;
            }
        }
        // Prints the unmatched count first, then the matched count.
        System.out.println(i);
        System.out.println(countMatched);
        bw.close();
        br.close();
        return map;

    }
    
    /*
     * map<account prefix, name>
     */
    private static Map<String, String> example3(String simpleFileName) throws Exception {
        // Keys come from the third comma-separated column and values from the second, so
        // "1,alice,t001" gives t001 -> alice. A later line with the same key overwrites the
        // earlier one, and lines with fewer than three columns are printed and skipped.
        Map<String, String> map = new HashMap<String, String>();
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(
                currentPath + simpleFileName)), "UTF-8"));

        String line = null;
        while ((line = br.readLine()) != null) {
            String[] arr = line.split(",");
            if (arr.length >= 3) {
                map.put(arr[2], arr[1]);
            } else {
                System.out.println(" init user format not corrent:" + line);
            }
        }

        System.out.println("user count: " + map.keySet().size());
        br.close();
        return map;
    }

    /**
     * Runs the whole pass in order: it loads the account map, rewrites the teacher contacts, then
     * reads the mail CSV named by simpleFileName and writes index.mail.teacher and index.mail.stu.
     */
    private static void example4(String simpleFileName) throws Exception {

        Map<String,String> userMap = example3("account.csv");
        replaceForContacts("contacts.index.teacher", userMap);
        
        
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(
                currentPath + simpleFileName)), "UTF-8"));
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                currentPath + "index.mail.teacher"), "UTF-8"));
        
        BufferedWriter bw2 = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                currentPath + "index.mail.stu"), "UTF-8"));

        String line = null;
        int countNotMatched = 0;
        while ((line = br.readLine()) != null) {
            // Only lines that split into exactly 13 columns are used. String.split drops trailing
            // empty columns, so a line whose last fields are empty falls into the else branch and
            // is counted as not matched.
            String[] arr = line.trim().split(",");
            if (arr.length == 13) {
                if (arr[12].endsWith("@school.example")) {
                    String name = arr[12].substring(0, arr[12].length() - "@school.example".length());
                    if (userMap.get(name) != null) {
                        // The output has the mapped value, then columns 0 to 10, with three zeros
                        // appended to column 4, so 1434000000 becomes 1434000000000. Column 11 is
                        // not written, and column 12 is replaced by the mapped value at the front.
                        bw.write(userMap.get(name) + "\t" + arr[0] + "\t" + arr[1] + "\t" + arr[2] + "\t"
                                + arr[3] + "\t" + arr[4] + "000\t" + arr[5] + "\t" + arr[6] + "\t" + arr[7]
                                + "\t" + arr[8] + "\t" + arr[9] + "\t" + arr[10] + "\n");
                    } else {
                        System.out.println("Not matched : " + name);
                        countNotMatched++;
                    }
                } 
                else if (arr[12].endsWith("@mail.school.example")){
                    // Student addresses are written under their own local part without a map
                    // lookup, so they never count as not matched. Thirteen-column lines with
                    // neither suffix are skipped without being counted.
                    String name = arr[12].substring(0, arr[12].length() - "@mail.school.example".length());
                    bw2.write(name + "\t" + arr[0] + "\t" + arr[1] + "\t" + arr[2] + "\t"
                            + arr[3] + "\t" + arr[4] + "000\t" + arr[5] + "\t" + arr[6] + "\t" + arr[7]
                            + "\t" + arr[8] + "\t" + arr[9] + "\t" + arr[10] + "\n");
                }
            }
            else {
                countNotMatched++;
            }
        }

        // This count adds together teacher addresses missing from the map and lines without
        // exactly 13 columns.
        System.out.println(countNotMatched);
        br.close();
        bw.close();
        bw2.close();

    }

    public static void main(String[] args) throws Exception {
        example4("eyou.mail.csv");
    }

}
