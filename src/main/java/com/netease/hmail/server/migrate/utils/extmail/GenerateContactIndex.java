/*
 * Exports address-book contacts as JSON lines. Account names come from `account.csv` under
 * `currentPath`. For each account, `Maildir/abook.cf` under `mailPath` is parsed into
 * `EYouContact` objects and each one is written as one line to `contacts.index`. A single static
 * writer, opened when the class loads, is shared by every call, and `flushContactInfo` flushes it
 * after each account's batch.
 */
package com.netease.hmail.server.migrate.utils.extmail;

import com.alibaba.fastjson.JSON;
import com.netease.hmail.server.migrate.contacts.EYouContact;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenerateContactIndex {

    private static final Logger LOG = LoggerFactory.getLogger(GenerateContactIndex.class);

    /**
     * Directory holding both the `account.csv` input and the `contacts.index` output; names are
     * appended directly, so it must end with a separator.
     */
    private static String currentPath = "/home/hmail/campus/mailsite/";

    private static FileOutputStream fout = null;
    /**
     * Opened in the static block; if opening fails this stays null, and `flushContactInfo` then
     * logs and writes nothing instead of throwing.
     */
    private static BufferedWriter bw = null;

    /**
     * Root of the per-account mail directories; the account name is appended directly, so the
     * trailing slash is required.
     */
    private static String mailPath = "/data/5/203.0.113.10/mailsite.example/";

    static {
        try {

            fout = new FileOutputStream(currentPath + "contacts.index");
            bw = new BufferedWriter(new OutputStreamWriter(fout, "UTF-8"));

        } catch (Exception e) {
            LOG.warn(e.toString());
        }
    }

    /**
     * The trimmed second comma-separated column is the account, e.g. `7, alice ,x` gives `alice`;
     * lines with fewer than three fields are logged and skipped, and the set drops duplicates.
     */
    private static Set<String> initUserSet() throws Exception {
        String mailsPath = currentPath + "account.csv";
        Set<String> set = new HashSet<String>();
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(mailsPath))));
        String line = null;
        while ((line = br.readLine()) != null) {
            String[] arr = line.split(",");

            if (arr.length >= 3) {
                set.add(arr[1].trim());
            } else {
                LOG.warn("initUserMap: line format not correct:{}", line);
            }

        }
        br.close();
        return set;
    }

    /**
     * Accounts without an `abook.cf` are logged and skipped; iteration follows `HashSet` order, so
     * the output order across accounts is unspecified.
     */
    public static void generateIndex() throws Exception {
        Set<String> users = initUserSet();

        for (String account : users) {
            String contactsFile = mailPath + account + "/Maildir/abook.cf";

            File file = new File(contactsFile);

            if (!file.exists()) {
                LOG.warn("file no exists: {}", contactsFile);
                continue;
            }

            List<EYouContact> contacts = getContactsAndGroups(contactsFile, account);

            flushContactInfo(contacts);
        }
    }

    public static void generateIndex(String path) throws Exception {
        // The returned set is unused, but the call still reads `account.csv`, so a missing file
        // throws before `path` is checked.
        initUserSet();

        String contactsFile = path;

        File file = new File(contactsFile);

        if (!file.exists()) {
            LOG.warn("file no exists: {}", contactsFile);
            return;
        }

        // Every contact from the given file is attributed to the fixed account "testName".
        List<EYouContact> contacts = getContactsAndGroups(contactsFile, "testName");

        flushContactInfo(contacts);
    }


    /**
     * Columns are name, email, company, mobile, and any further columns are ignored; lines with
     * fewer than four fields are logged and skipped; the reader is closed in `finally` even if
     * parsing throws.
     */
    private static List<EYouContact> getContactsAndGroups(String contactsFile, String account) throws Exception {
        List<EYouContact> contacts = new LinkedList<EYouContact>();


        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(contactsFile))));
        try {
        String line = null;

        // the first line is a header
        boolean ignore = true;
        while ((line = br.readLine()) != null) {
            if (ignore) {
                ignore = false;
                continue;
            }

            String[] arr = line.split(",");

            if (arr.length < 4) {
                LOG.warn("contacts format is not correct: " + account + ":" + line);
                continue;
            }

            EYouContact contact = new EYouContact();

            // fields are wrapped in quotes
            String name = stripQuotes(arr[0]);
            String email = stripQuotes(arr[1]);
            String company = stripQuotes(arr[2]);
            String mobile = stripQuotes(arr[3]);

            contact.setAccount(account);
            contact.setContactName(name);

            // Mobile, company and email are stored under the keys `tm`, `ci` and `ei`, in that
            // order.
            contact.addContactElement("tm", mobile);
            contact.addContactElement("ci", company);
            contact.addContactElement("ei", email);

            contacts.add(contact);
        }
        } finally {
            br.close();
        }

        // Only a warning: every parsed contact is still returned.
        if (contacts.size() > 1000) {
            LOG.warn("too much contacts, account: {}, size: {}", account, contacts.size());
        }
        return contacts;
    }


    /**
     * Removes the first and last character without checking that they are quotes: `"Bob"` with
     * quotes gives `Bob`, but an unquoted `Bob` gives `o`; strings shorter than two characters are
     * returned unchanged.
     */
    private static String stripQuotes(String field) {
        if (field.length() < 2) {
            return field;
        }
        return field.substring(1, field.length() - 1);
    }


    /**
     * One JSON object per CRLF-terminated line; the flush in `finally` pushes lines written before
     * a failure to the file, and the exception is rethrown.
     */
    private static void flushContactInfo(List<EYouContact> contacts) throws Exception {
        if (bw == null) {
            LOG.warn("writer is not init.");
            return;
        }

        try {

            for (EYouContact contact : contacts) {
                bw.write(JSON.toJSONString(contact));
                bw.write("\r\n");
            }

        } catch (Exception ex) {
            throw ex;
        } finally {
            bw.flush();
        }
    }


    public static void main(String[] args) throws Exception {
        generateIndex();
    }

}
