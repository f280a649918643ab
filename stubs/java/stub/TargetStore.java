/*
 * Stand-in support: the target mail server's store on disk, which the data-layer stand-ins
 * (com.netease.hmail.dao.*) read and write. Folder: system property stub.target, default
 * var/target. Layout:
 *   accounts.txt                   addresses to create as accounts (one a line), read on initialize
 *   ids.json                       id counters
 *   accounts/<address>.json        an account (status an AccountStatus name once set; a mail list has
 *                                  accountType MAIL_LIST, domainId, cosId and its members' addresses)
 *   domains/<name>.json            a domain: id, name, orgId (0: none), status (NEW until added to an
 *                                  organization, then NORMAL), flags
 *   orgs.json                      organizations by org id (externalId: the source's org id, cosMap, ...)
 *   notices.log                    published domain notices, one a line
 *   audit.log                      audit migration requests (AuditMigrateService), one a line
 *   relay/<millis>-<n>.eml         mails received by the SMTP relay (stub.SmtpRelay), X-Rcpt-To first
 *   mailboxes/<id>/mailbox.json    folders, black and white lists of a mailbox
 *   mailboxes/<id>/mails/<mid>.eml and <mid>.json   a mail and its meta
 *   mailboxes/<id>/contacts.json   contacts and groups of an account
 *   mailboxes/<id>/searchindex.json  the search index of a mailbox (mail id to subject)
 *   mailboxes/<id>/rules.json    the mailbox's mail rule: ruleId, relatedId, enabled, filterRules and
 *                                  systemFilters (rule scripts, the JSON form of common.filter's
 *                                  HMailRulerManager); its black and white lists are mailbox.json's
 *   mailboxes/<id>/agents.json     agent (POP3/IMAP fetching) accounts, with their meta data
 *   mailboxes/<id>/agentmails.json uids each agent account has fetched: agent id to uid to flags
 *   mailboxes/<id>/tags.json       tags, each with the ids of the mails it marks
 *   mailboxes/<id>/deliverystatus.json  delivery statuses of sent mails
 *   mailboxes/<id>/scheduled.json  scheduled sending tasks
 *   mailboxes/<id>/delhistory.json records of removed mails (folder, removal type, ...)
 *   mailboxes/<id>/archive.json    the account's archive record (archiveType 1 archiving, 0 closed;
 *                                  domain: where the archive service filed it, set by its migrateAccount)
 *   systemgroups.json              contact groups every account has (groupId, nameZh)
 */
package stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.netease.hmail.common.parser.MessageDescriptor;
import com.netease.hmail.dao.account.Account;
import com.netease.hmail.dao.mailbox.Folder;

public final class TargetStore {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /** System folders every new mailbox gets: id and name. */
    public static final Object[][] SYSTEM_FOLDERS = {{1, "Inbox"}, {2, "Drafts"}, {3, "Sent"}, {4, "Trash"},
        {5, "Spam"}};

    private TargetStore() {
    }

    public static File root() {
        return new File(System.getProperty("stub.target", "var/target"));
    }

    /** Creates the accounts listed in accounts.txt that the store does not hold yet. */
    public static synchronized void createListedAccounts() throws IOException {
        File list = new File(root(), "accounts.txt");
        if (!list.exists()) {
            return;
        }
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(list), UTF8));
        try {
            String line;
            while ((line = br.readLine()) != null) {
                if (!line.trim().isEmpty() && account(line.trim()) == null) {
                    createAccount(line.trim());
                }
            }
        } finally {
            br.close();
        }
    }

    /** A main account with its own mailbox and the system folders. */
    public static synchronized Account createAccount(String address) throws IOException {
        Account account = new Account();
        account.setId(nextId("account"));
        account.setMainAccountId(account.getId());
        account.setOrgId(0L);
        account.setName(address.toLowerCase());
        JSONArray folders = new JSONArray();
        for (Object[] f : SYSTEM_FOLDERS) {
            folders.add(JSON.toJSON(new Folder((Integer) f[0], (String) f[1], 0)));
        }
        JSONObject mailbox = new JSONObject();
        mailbox.put("folders", folders);
        mailbox.put("blackList", new JSONArray());
        mailbox.put("whiteList", new JSONArray());
        write(new File(mailboxDir(account.getMainAccountId()), "mailbox.json"), mailbox);
        write(accountFile(account.getName()), account);
        return account;
    }

    public static synchronized Account account(String address) throws IOException {
        File f = accountFile(address);
        return f.exists() ? JSON.parseObject(read(f), Account.class) : null;
    }

    /** The file of the account with that id; throws when there is none. */
    public static File accountFile(long id) throws IOException {
        File[] files = new File(root(), "accounts").listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (readObject(f).getLongValue("id") == id) {
                return f;
            }
        }
        throw new IOException("no account " + id);
    }

    public static File accountFile(String address) {
        return new File(root(), "accounts/" + address.toLowerCase() + ".json");
    }

    public static File mailboxDir(long id) {
        return new File(root(), "mailboxes/" + id);
    }

    public static File mailFile(long mailboxId, long mailId, String ext) {
        return new File(mailboxDir(mailboxId), "mails/" + mailId + ext);
    }

    public static synchronized long nextId(String kind) throws IOException {
        File f = new File(root(), "ids.json");
        JSONObject ids = f.exists() ? JSON.parseObject(read(f)) : new JSONObject();
        long id = ids.getLongValue(kind) + 1;
        ids.put(kind, id);
        write(f, ids);
        return id;
    }

    /** What the parser found in a message, kept in a mail's meta beside the mail's own fields. */
    public static void putMessageFacts(JSONObject meta, MessageDescriptor md) {
        meta.put("sendDate", md.getSendDate() == null ? null : md.getSendDate().getTime());
        meta.put("subject", md.getSubject());
        meta.put("from", md.getFrom());
        meta.put("attachments", md.getAttachedbodyList());
    }

    /** The JSON object in f, or an empty one when f does not exist. */
    public static JSONObject readObject(File f) throws IOException {
        return f.exists() ? JSON.parseObject(read(f)) : new JSONObject();
    }

    public static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), UTF8);
    }

    public static void write(File f, Object value) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), JSON.toJSONString(value, SerializerFeature.PrettyFormat).getBytes(UTF8));
    }
}
