/*
 * Exports address-book contacts from a database into a file of JSON lines.
 * generateContactIndexFromDB first maps each owner account to its book ids from ab_book. It then
 * builds, per account, a map of group names to member mail addresses by joining ab_group,
 * ab_group_person and ab_person. Last, it reads the ab_person rows of each book and writes one
 * EYouContact with name, email and every group listing that mail, found through getGroupInfo. main
 * reads connection settings from conf/db.conf before starting.
 */
package com.netease.hmail.server.migrate.utils.postfix;

import com.alibaba.fastjson.JSON;
import com.netease.hmail.server.migrate.contacts.EYouContact;
import com.netease.hmail.server.migrate.contacts.EYouContactElementKey;
import com.netease.hmail.server.migrate.utils.tool.BaseContactIndexGenerator;
import com.netease.hmail.server.migrate.utils.tool.MailIndexRecord;
import com.netease.hmail.server.migrate.utils.tool.Tool;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ContactIndexGenerator extends BaseContactIndexGenerator {

    public static void main(String[] args) throws Exception {
        ContactIndexGenerator generator = new ContactIndexGenerator();
        //配置好数据库信息: the maildb.* keys of conf/db.conf, the old values kept as defaults
        Properties conf = new Properties();
        // The path is relative to the working directory, and a missing file throws before anything
        // is written.
        conf.load(new FileInputStream("conf/db.conf"));
        // Only user, password, host and database name come from the file; the port is always 3306.
        generator.setDBConfig(conf.getProperty("maildb.user", "db_user"), conf.getProperty("maildb.password", "db_password"),
                conf.getProperty("maildb.host", "203.0.113.10"), "3306", conf.getProperty("maildb.name", "maildbs"));
        generator.generateContactIndexFromDB();
    }

    // 联系人从数据库读取,不需要账号文件夹,这两个方法返回null
    @Override
    public List<String> findAccountDir() {
        return null;
    }

    @Override
    public List<MailIndexRecord> getMailIndexRecord(String account, String accountDir) throws Exception {
        return null;
    }

    // 先分组(拿到账号与分组的Map),再查个人(拿到账号与个人联系人信息的Map)
    @Override
    public void generateContactIndexFromDB() throws Exception {
        // Opened before the try so the finally closes it even when getting the connection fails;
        // outputMailIndex is inherited.
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputMailIndex), "UTF-8"));
        Connection conn = null;
        try {
        String url = getUrl();
        conn = Tool.getConnection(url, user, password);
        String sql = "select * from ab_book ";
        // An owner with several books gets all their ids in one list, in result order.
        Map<String, List<String>> accountsInfo = new HashMap<String, List<String>>();// 账号与通讯簿list的map
        ResultSet resultSet = Tool.getResultSet(conn, sql);
        while (resultSet.next()) {
            String account = resultSet.getString("owner");
            List<String> list = accountsInfo.get(account);
            if (list == null) {
                list = new ArrayList<String>();
                accountsInfo.put(account, list);
            }
            list.add(resultSet.getString("bid"));
        }
        resultSet.close();

        LOG.info("all account size: {}", accountsInfo.size());
        // key: account
        // key: 分组name
        // value: list of mail
        Map<String, Map<String, List<String>>> group = new HashMap<String, Map<String, List<String>>>();
        for (Map.Entry<String, List<String>> entry : accountsInfo.entrySet()) {
            String account = entry.getKey();
            List<String> bids = entry.getValue();
            // One map per account collects groups from all its books, so same-named groups in two
            // books merge into one entry.
            Map<String, List<String>> temp = new HashMap<String, List<String>>();
            for (String bid : bids) {
                // The left joins keep a group with no members as a row whose mail is null.
                sql = "select t1.gid,t1.groupname,t3.fname,t3.mail from ab_group as t1 left join ab_group_person as t2  on t1.gid =t2.gid  left join ab_person as t3 on t2.pid = t3.pid where t1.bid=";
                resultSet = Tool.getResultSet(conn, (sql + bid));
                while (resultSet.next()) {
                    String mail = resultSet.getString("mail");
                    String gname = resultSet.getString("groupname");
                    List<String> t1 = temp.get(gname);
                    if (t1 == null) {
                        t1 = new ArrayList<String>();
                        temp.put(gname, t1);
                        LOG.info("account: {}, group: {}", account, gname);
                    }
                    t1.add(mail);
                }
                resultSet.close();
            }
            group.put(account, temp);
        }

        for (Map.Entry<String, List<String>> entry : accountsInfo.entrySet()) {
            String account = entry.getKey();
            List<String> bids = entry.getValue();
            for (String bid : bids) {
                sql = "select * from ab_person where bid=";
                resultSet = Tool.getResultSet(conn, (sql + bid));
                while (resultSet.next()) {
                    String mail = resultSet.getString("mail");
                    String fname = resultSet.getString("fname");
                    // Group membership is matched by mail address alone, so the same address in
                    // two books of one account gets the same groups.
                    List<String> folders = getGroupInfo(account, mail, group);
                    EYouContact contact = new EYouContact();
                    // The account written is the part before the first '@', or the whole owner
                    // string when it has none.
                    contact.setAccount(account.split("@")[0]);
                    contact.setContactName(fname);
                    Map<String, String> contactElement = new HashMap<String, String>();
                    contactElement.put(EYouContactElementKey.EMAIL.getValue(), mail);
                    contact.setContactElement(contactElement);
                    if (folders != null) {
                        LOG.info("final account: {}, group: {}", account, folders);
                        for (String folder : folders) {
                            contact.addContactGroups(folder);
                        }
                    }
                    bw.write(JSON.toJSONString(contact));
                    // CRLF ends each JSON object so the file holds one contact per line.
                    bw.write("\r\n");
                }
                resultSet.close();
            }
        }
        } finally {
            // The nested finally closes the connection first and still closes the writer if that
            // close throws.
            try {
                if (conn != null) {
                    conn.close();
                }
            } finally {
                bw.close();
            }
        }
    }

    /**
     * Returns null, never an empty list, when the account has no groups or the mail is in none,
     * which is what the caller checks. Example: groups {Friends:[a@x, b@x], Work:[b@x]} with mail
     * b@x yields Friends and Work in HashMap order; c@x yields null.
     */
    private List<String> getGroupInfo(String account, String mail, Map<String, Map<String, List<String>>> group) {
        // 先找到账号，再在group中判断包含关系 => 这样就拿到了此账号的此联系人在哪些分组
        if (group.get(account) == null) {
            return null;
        }
        List<String> result = new ArrayList<>();
        Map<String, List<String>> g = group.get(account);
        for (Map.Entry<String, List<String>> g1 : g.entrySet()) {
            if (g1.getValue().contains(mail)) {
                result.add(g1.getKey());
            }
        }
        if (result.size() > 0) {
            return result;
        }
        return null;
    }

}
