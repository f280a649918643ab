/*
 * Converts migration data under the base directory set in the static block. main runs example4,
 * which first builds a name-to-account map with example3, passes it to replaceForContacts to
 * rewrite contact accounts, then splits a comma-separated mail index into two tab-separated files
 * by address domain. Only rows of the first domain are remapped through the map. exportUser,
 * example and exportUser2 are separate converters not reached from main.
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

public class Test
{
    private static final Logger LOG = LoggerFactory.getLogger(Test.class);

    private static String currentPath = null;

    static
    {
        currentPath = "C:/Users/devuser/Desktop/bfa/";
    }

    /**
     * Same record parsing as the other exportUser: '#' starts a block, a blank line ends it, and
     * only blocks with storeid, mail and password produce a tab-separated line.
     */
    public static void exportUser() throws Exception
    {
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(currentPath + "a_all_user")), "UTF-8"));
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(currentPath + "a_all_user.export"), "UTF-8"));

        String line = null;
        long user_count = 0;
        while ( (line = br.readLine()) != null)
        {
            if (line.startsWith("#"))
            {
                // # user1

                String storeid = null;
                String mail = null;
                String userPassword = null;
                String mailprefix = null;

                // The blank line that ends a block is consumed here, so the outer loop resumes at
                // the next block.
                while ((line = br.readLine()) != null && !StringUtils.isEmpty(line))
                {
                    if (line.startsWith("storeid:"))
                    {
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
                        userPassword = line.substring(line.indexOf("userPassword::") + 14);
                    }
                }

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
     * Rewrites whitespace-separated index lines as tab-separated lines, replacing field 4 with the
     * text between its first '-' and the next '_' and appending '000' to field 5. For example,
     * 'a-box_1' becomes 'box'. Each line needs at least 12 fields and a '-' in field 4.
     */
    private static void example() throws Exception
    {

        Map<String, String> map = new HashMap<String, String>();

        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(currentPath + "zucc_mail_index_from")), "UTF-8"));
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(currentPath + "zucc_mail_index_to"), "UTF-8"));

        String line = null;

        while ( (line = br.readLine()) != null)
        {
            String[] arr = line.split("\\s+");
            String path = arr[4].split("-")[1].split("_")[0];
            bw.write(arr[0] + "\t");
            bw.write(arr[1] + "\t");
            bw.write(arr[2] + "\t");
            bw.write(arr[3] + "\t");
            bw.write(path + "\t");
            bw.write(arr[5] + "000\t");
            bw.write(arr[6] + "\t");
            bw.write(arr[7] + "\t");
            bw.write(arr[8] + "\t");
            bw.write(arr[9] + "\t");
            bw.write(arr[10] + "\t");
            bw.write(arr[11]);
            bw.write("\n");
        }

        br.close();
        bw.close();

    }

    /**
     * Writes id, local part and full address per account line; unlike the other copy, the files
     * are not closed if a line lacks a second field or an '@'.
     */
    public static void exportUser2() throws Exception
    {
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(currentPath + "kkk-accountlist.2015-01-23")), "UTF-8"));
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(currentPath + "accountlist"), "UTF-8"));

        String line = null;
        while ( (line = br.readLine()) != null)
        {
            if ("".equals(line))
            {
                System.out.println("e..");
                continue;
            }
            String[] arr = line.split("\\s+");

            int userIndex = arr[1].indexOf("@");
            String user = arr[1].substring(0, userIndex);
            bw.write(arr[0] + "\t" + user + "\t" + arr[1] + "\n");
        }

        br.close();
        bw.close();

    }

    /**
     * Reads one EYouContact JSON per line, swaps its account for the userMap value and writes the
     * re-serialised JSON with CRLF. Contacts without a mapping are dropped and their count
     * printed. The writer is closed before the reader, and the reader still closes if opening the
     * writer fails. Returns an empty map.
     */
    private static Map<String, String> replaceForContacts(String simpleFileName, Map<String, String> userMap) throws Exception
    {

        Map<String, String> map = new HashMap<String, String>();

        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(currentPath + simpleFileName)), "UTF-8"));
        try
        {
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(currentPath + "index.contact.teacher.replace"), "UTF-8"));
            try
            {
                String line = null;
                int count = 0;
                while ( (line = br.readLine()) != null)
                {
                    EYouContact contact = JSON.parseObject(line, EYouContact.class);
                    // Lines that parse to null are skipped rather than counted.
                    if (contact == null)
                    {
                        continue;
                    }
                    String account = contact.getAccount();
                    if (userMap.get(account) != null)
                    {
                        contact.setAccount(userMap.get(account));
                        bw.write(JSON.toJSONString(contact));
                        bw.write("\r\n");
                    }
                    else
                    {
                        count++;
                    }

                }
                System.out.println(count);
            }
            finally
            {
                bw.close();
            }
        }
        finally
        {
            br.close();
        }

        return map;
    }

    /**
     * Maps every non-empty field after the second column to that second column's value, e.g.
     * 'x,acct,n1,n2' maps n1 and n2 to acct. Field 0 is ignored, and rows with an empty second
     * column add nothing. When a name appears on several rows, the first row wins.
     */
    private static Map<String, String> example3(String simpleFileName) throws Exception
    {

        Map<String, String> map = new HashMap<String, String>();

        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(currentPath + simpleFileName)), "UTF-8"));

        String line = null;

        while ( (line = br.readLine()) != null)
        {
            String[] arr = line.split(",");
            String value = null;
            for (int i = 1; i < arr.length; i++)
            {
                if (i == 1)
                {
                    if (StringUtils.isNotEmpty(arr[1]))
                    {
                        value = arr[1];
                    }
                    else
                    {
                        // An empty second column ends the row at once, so its later fields are
                        // never mapped.
                        break;
                    }
                }
                else
                {
                    if (StringUtils.isNotEmpty(arr[i]) && map.get(arr[i]) == null)
                    {
                        map.put(arr[i], value);
                    }
                }

            }
        }

        System.out.println("user count: " + map.keySet().size());
        System.out.println("user count: " + map.get("bfags"));
        br.close();
        return map;
    }

    /**
     * Splits the comma-separated mail index by the domain of field 12, writing tab-separated rows
     * with field 4 multiplied by 1000 as text and fields 11 and 12 dropped. Rows of other domains
     * are ignored silently.
     */
    private static void example4(String simpleFileName) throws Exception
    {
        Map<String, String> userMap = example3("account.csv");

        // Run for its output file; the returned map is discarded.
        replaceForContacts("contacts.index.teacher", userMap);

        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(currentPath + simpleFileName)), "UTF-8"));
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(currentPath + "index.mail.teacher"), "UTF-8"));
        BufferedWriter bw2 = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(currentPath + "index.mail.stu"), "UTF-8"));

        String line = null;

        int count = 1;
        while ( (line = br.readLine()) != null)
        {
            String[] arr = line.trim().split(",");
            // Only rows of exactly 13 fields are used. count starts at 1 and grows for
            // wrong-length rows and for first-domain rows with no mapping, so the printed value is
            // one more than those rejections.
            if (arr.length == 13)
            {

                if (arr[12].endsWith("@t.sc.example"))
                {
                    String name = arr[12].substring(0, arr[12].length() - 13);
                    if (userMap.get(name) != null)
                    {
                        // First-domain rows are led by the mapped account, not the local part;
                        // unmapped names are counted instead of written.
                        bw.write(userMap.get(name) + "\t" + arr[0] + "\t" + arr[1] + "\t" + arr[2] + "\t" + arr[3] + "\t" + arr[4] + "000\t" + arr[5] + "\t"
                                + arr[6] + "\t" + arr[7] + "\t" + arr[8] + "\t" + arr[9] + "\t" + arr[10] + "\n");
                    }
                    else
                    {
                        count++;
                    }
                }
                else if (arr[12].endsWith("@s.sc.example"))
                {
                    String name = arr[12].substring(0, arr[12].length() - 13);

                    // Rows of the second domain keep the bare local part as their leading column,
                    // with no lookup.
                    bw2.write(name + "\t" + arr[0] + "\t" + arr[1] + "\t" + arr[2] + "\t" + arr[3] + "\t" + arr[4] + "000\t" + arr[5] + "\t" + arr[6] + "\t"
                            + arr[7] + "\t" + arr[8] + "\t" + arr[9] + "\t" + arr[10] + "\n");
                }


            }
            else
            {
                count++;
            }

        }
        System.out.println(count);
        br.close();
        bw.close();
        bw2.close();
    }



    /**
     * Runs the full chain: example3 builds the map, replaceForContacts rewrites contacts, and
     * example4 splits the mail index.
     */
    public static void main(String[] args) throws Exception
    {
        example4("eyou.mail.csv");
    }
}
