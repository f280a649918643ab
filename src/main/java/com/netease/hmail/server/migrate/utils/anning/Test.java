/*
 * Runs separate one-off text conversions, each reading a file under the base directory set in the
 * static block and writing a reshaped tab- or comma-separated copy, or only logging counts.
 * Methods share only the base path, and the encodeFolder switch used by example5. No method calls
 * another, but the set returned by init_login3 fits the users argument of GetAll, which filters by
 * first column. main runs none of the converters; it only prints the URL-encoded form of a fixed
 * JSON string.
 */
package com.netease.hmail.server.migrate.utils.anning;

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
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Test
{
    private static final Logger LOG = LoggerFactory.getLogger(Test.class);

    /**
     * Prefixed to the file names below by plain concatenation, so it must end with a path
     * separator; the static block sets it once at class load.
     */
    private static String currentPath = null;

    private Map<String, String> userMap = new HashMap<String, String>();

    /**
     * When true, example5 URL-encodes the folder column with UTF-8, turning spaces into '+' and
     * non-ASCII characters into %XX bytes; no code here sets it to true.
     */
    private static boolean encodeFolder = false;
    static
    {
        currentPath = "C:/Users/devuser/Desktop/doc/";
    }

    /**
     * Turns a dump of records, each starting with a '#' line and ending at a blank line, into one
     * tab-separated line per complete user: storeid, mailprefix, mail and password value.
     */
    public static void exportUser() throws Exception
    {
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(currentPath + "a_all_user")), "UTF-8"));
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(currentPath + "a_all_user.export"), "UTF-8"));

        String line = null;
        long user_count = 0;
        while ( (line = br.readLine()) != null)
        {
            // Lines outside a record block that do not begin with '#' are passed over.
            if (line.startsWith("#"))
            {
                // # user1

                String storeid = null;
                String mail = null;
                String userPassword = null;
                String mailprefix = null;

                // Consumes the record's attribute lines up to a blank line or end of file; the
                // blank line is consumed here too, so the outer loop resumes at the next block's
                // '#' line.
                while ((line = br.readLine()) != null && !StringUtils.isEmpty(line))
                {
                    if (line.startsWith("storeid:"))
                    {
                        // Each offset is the length of its key prefix, so 'storeid:42' yields
                        // '42'; a space after the colon is kept in the value.
                        storeid = line.substring(line.indexOf("storeid:") + 8);
                    }
                    if (line.startsWith("mail:"))
                    {
                        mail = line.substring(line.indexOf("mail:") + 5);
                    }
                    if (line.startsWith("mailprefix"))
                    {
                        mailprefix = line.substring(line.indexOf("mailprefix:") + 11);
                    }
                    if (line.startsWith("userPassword:"))
                    {
                        // The offset 14 is the length of 'userPassword::', the double-colon form
                        // of the key, and the value after it is copied as stored, without
                        // decoding.
                        userPassword = line.substring(line.indexOf("userPassword::") + 14);
                    }
                }

                // A record is written only when storeid, mail and password were all found; a
                // missing mailprefix is written as the text null.
                if (storeid != null && mail != null && userPassword != null)
                {
                    user_count++;
                    LOG.debug("{}, {}, {}", storeid, mailprefix, mail);

                    bw.write(storeid + "\t" + mailprefix + "\t" + mail + "\t" + userPassword + "\n");
                }
            }
        }

        LOG.debug("total : {}", user_count);

        br.close();
        bw.close();
    }

    /**
     * Reads whitespace-separated account lines and writes id, local part and full address; e.g. '7
     * u1@host' becomes '7', 'u1', 'u1@host' joined by tabs.
     */
    public static void exportUser2() throws Exception
    {
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(currentPath + "kkk-accountlist.2015-01-23")), "UTF-8"));
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(currentPath + "accountlist"), "UTF-8"));

        String line = null;
        try
        {
        while ( (line = br.readLine()) != null)
        {
            // Empty lines print a marker and are skipped, but a line of only spaces is not empty
            // and reaches the split.
            if ("".equals(line))
            {
                System.out.println("e..");
                continue;
            }
            String[] arr = line.split("\\s+");

            // If the second field has no '@', indexOf returns -1 and substring throws, ending the
            // run; the finally block still closes both files.
            int userIndex = arr[1].indexOf("@");
            String user = arr[1].substring(0, userIndex);
            bw.write(arr[0] + "\t" + user + "\t" + arr[1] + "\n");
        }
        }
        finally
        {
            br.close();
            bw.close();
        }

    }

    /**
     * Copies the index file with every line trimmed of leading and trailing whitespace and each
     * line ended by '\n'.
     */
    private static void example3() throws Exception
    {

        Map<String, String> map = new HashMap<String, String>();

        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(currentPath + "tjcj/mail.index.2")), "UTF-8"));
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(currentPath + "tjcj/mail.index.2.trim"), "UTF-8"));

        String line = null;

        while ( (line = br.readLine()) != null)
        {
            bw.write(line.trim() + "\n");
        }

        bw.close();
        br.close();

    }

    /**
     * Reads one epoch-millisecond value per line and prints it with a 1-based counter in the JVM
     * default time zone, e.g. 0 prints '1,01/01/1970 00:00:00' under UTC. The export file is
     * created but left empty.
     */
    private static void example4(String simpleFileName) throws Exception
    {
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(currentPath + simpleFileName)), "UTF-8"));
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(currentPath + "test.export"), "UTF-8"));

        String line = null;
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        int count = 1;
        try
        {
        while ( (line = br.readLine()) != null)
        {
            // A blank or non-numeric line throws NumberFormatException, stopping the loop; the
            // finally block still closes both files.
            Long l = Long.parseLong(line);
            Date date = new Date(l);
            System.out.println(count++ + "," + sdf.format(date));

        }
        }
        finally
        {
            br.close();
            bw.close();
        }
    }

    /**
     * Loads login.3 as a set of trimmed lines; duplicates collapse, and a blank line adds the
     * empty string.
     */
    private static Set<String> init_login3() throws Exception
    {
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(currentPath + "login.3")), "UTF-8"));

        Set<String> users = new HashSet<String>();
        String line = null;

        while ( (line = br.readLine()) != null)
        {
            users.add(line.trim());
        }
        br.close();

        return users;
    }

    /**
     * Copies lines of all_user.bak whose first whitespace-separated field is in users. A line with
     * leading whitespace splits to an empty first field, so it matches only if users holds the
     * empty string.
     */
    private static void GetAll(Set<String> users) throws Exception
    {
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(currentPath + "all_user.bak")), "UTF-8"));
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(currentPath + "export"), "UTF-8"));

        String line = null;

        while ( (line = br.readLine()) != null)
        {
            String[] arr = line.split("\\s+");
            if (users.contains(arr[0]))
            {
                bw.write(line + "\n");
            }
        }

        bw.close();
        br.close();

    }

    /**
     * Joins two files: the user file maps its third field to its first, then each index line whose
     * first field is a known key is written with that mapped value prepended.
     */
    private static void addNameToOriginIndex() throws Exception
    {
        Map<String, String> userMap = new HashMap<String, String>();

        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(currentPath
                + "campus/campus.example/2_16_campus.example_user.txt")), "UTF-8"));

        String line = null;

        while ( (line = br.readLine()) != null)
        {
            String[] arr = line.split("\\s+");
            // Lines with fewer than three fields are logged and left out; when a third field
            // repeats, the last line's first field wins.
            if (arr.length >= 3)
            {
                userMap.put(arr[2], arr[0]);
            }
            else
            {
                LOG.info("{} {}", line, arr.length);
            }
        }
        br.close();

        LOG.info("userMap size:{}", userMap.size());

        br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(currentPath + "campus/campus.example/2.24_campus.example_index.txt")), "UTF-8"));
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(currentPath + "campus/campus.example/mail.index"), "UTF-8"));

        line = null;

        try
        {
        while ( (line = br.readLine()) != null)
        {
            String[] arr = line.split("\\s+");

            // Index lines whose key has no user entry are logged and dropped.
            if (userMap.get(arr[0]) == null)
            {
                LOG.info("{} {}", arr[0], line);
                continue;
            }

            StringBuilder sb = new StringBuilder();

            // Fields 0 to 10 must exist; a shorter line throws ArrayIndexOutOfBoundsException, and
            // the finally block closes both files. An optional twelfth field is kept, followed by
            // a trailing tab.
            sb.append(userMap.get(arr[0])).append("\t");
            sb.append(arr[0]).append("\t");
            sb.append(arr[1]).append("\t");
            sb.append(arr[2]).append("\t");
            sb.append(arr[3]).append("\t");
            sb.append(arr[4]).append("\t");
            sb.append(arr[5]).append("\t");
            sb.append(arr[6]).append("\t");
            sb.append(arr[7]).append("\t");
            sb.append(arr[8]).append("\t");
            sb.append(arr[9]).append("\t");
            sb.append(arr[10]).append("\t");
            if (arr.length >= 12)
            {
                sb.append(arr[11]).append("\t\n");
            }
            else
            {
                sb.append("\n");
            }

            bw.write(sb.toString());

        }
        }
        finally
        {
            br.close();
            bw.close();
        }

    }


    /**
     * Parses each non-empty line of the given path as an EYouContact JSON object and writes
     * account, contact name and the 'ei' element as a CRLF-ended comma-separated line; null values
     * appear as the text null.
     */
    public static void parseIndexAndMigrate(String indexPath) throws Exception
    {
        String line = null;

        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(indexPath), "UTF-8"));
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(currentPath + "test.export"), "UTF-8"));

        try
        {
        while ((line = br.readLine()) != null)
        {
            if (line.isEmpty())
                continue;

            EYouContact contact = JSON.parseObject(line, EYouContact.class);

            bw.write(contact.getAccount() + ",");
            contact.getContactGroups();
            bw.write(contact.getContactName() + ",");
            bw.write(contact.getElement("ei") + "\r\n");

        }
        }
        finally
        {
            bw.close();
            br.close();
        }
    }

    /**
     * Reorders comma-separated mail index rows into tab-separated rows led by the account in field
     * 12, keeping fields 0 to 10 in order. Rows with fewer than 13 fields are counted as skipped.
     */
    public static void example5(String srcFile) throws Exception
    {
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(currentPath + srcFile)), "UTF-8"));
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(currentPath + "1.mail." + srcFile), "UTF-8"));

        String line = null;
        long success = 0;
        long skip = 0;
        long sum = 0;
        Set<String> users = new HashSet<String>();
        while ( (line = br.readLine()) != null)
        {
            // Fields are taken by position after a plain comma split, with no quote handling.
            String[] arr = line.split(",");
            sum++;

            if (arr.length < 13)
            {
                skip++;
                continue;
            }

            users.add(arr[12]);

            StringBuilder sb = new StringBuilder();
            sb.append(arr[12]).append("\t"); // account
            sb.append(arr[0]).append("\t"); // mailid
            sb.append(arr[1]).append("\t"); // sid
            if (encodeFolder)
            {
                sb.append(URLEncoder.encode(arr[2], "UTF-8") + "\t"); // folder
            }
            else
            {
                sb.append(arr[2] + "\t");
            }
            sb.append(arr[3]).append("\t"); // border_stamp
            // Appending '000' multiplies the number by 1000 as text, e.g. 1420070400 becomes
            // 1420070400000.
            sb.append(arr[4]).append("000\t"); // receivedate
            sb.append(arr[5]).append("\t"); // size
            sb.append(arr[6]).append("\t"); // flags
            sb.append(arr[7]).append("\t"); // attachment
            sb.append(arr[8]).append("\t"); // subject
            sb.append(arr[9]).append("\t"); // from
            sb.append(arr[10]).append("\t"); // spamflag

            sb.append("\r\n");

            bw.write(sb.toString());
            success++;
        }

        br.close();
        bw.close();

        // success equals sum minus skipped rows; users size counts distinct accounts among
        // accepted rows.
        LOG.info("{} sum: {} , success: {},users size:{}", srcFile, sum, success, users.size());

    }

    /**
     * Groups lines by their first whitespace-separated token, trimming first so leading spaces do
     * not yield an empty key, then logs each group's size; nothing is written.
     */
    public static void example6(String srcFile) throws Exception
    {
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(currentPath + srcFile)), "UTF-8"));

        HashMap<String, List<String>> name2Indexes = new HashMap<String, List<String>>();

        String line = null;
        while ( (line = br.readLine()) != null)
        {
            String[] arr = line.trim().split("\\s+");

            String acname = arr[0];

            List<String> indexes = null;
            if (name2Indexes.keySet().contains(acname))
            {
                indexes = name2Indexes.get(acname);
            }
            else
            {
                indexes = new ArrayList<String>();
                name2Indexes.put(acname, indexes);
            }

            indexes.add(line);
        }

        for ( Map.Entry<String, List<String>> item : name2Indexes.entrySet() )
        {
            LOG.info("name: {}, indexs size: {}", item.getKey(), item.getValue().size());
        }

        br.close();

    }



    /**
     * With the UTF-8 charset, non-ASCII characters are emitted as %XX byte sequences and spaces as
     * '+'.
     */
    public static void main(String[] args) throws Exception
    {
        System.out.println(URLEncoder.encode(
                "{\"account_id\":12098978,\"id\":\"7f000001033d42c0678f32a80000000100002918\",\"ip\":\"203.0.113.10\",\"op_desc\":\"删除成功的帐号:testuser1,删除失败的帐号:\",\"op_info\":{},\"op_name\":\"彻底删除帐号\",\"op_time\":1454398418581,\"op_type\":1,\"org_id\":2988588,\"uid\":\"admin@corp.example\"}",
                "utf-8"));
    }
}
