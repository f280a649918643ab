/*
 * Converts two tab-separated export files into a contact index: contacts.index gets one JSON
 * object per contact, each line ending in CRLF. The group file is loaded first into two maps. One
 * maps each account to its group names; the other maps "account;group" to that group's raw member
 * text. The contact file is then read, and each contact's groups are found by searching those
 * member texts for its address. Only accounts whose name contains the configured domain are kept,
 * so the domain and both input paths must be set before generateContactIndex runs.
 */
package com.netease.hmail.server.migrate.utils;

import com.alibaba.fastjson.JSON;
import com.netease.hmail.server.migrate.contacts.EYouContact;
import com.netease.hmail.server.migrate.contacts.EYouContactElementKey;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 功 能 类 名: QuarkContactsMigrateUtils
 */

public class QuarkContactsMigrateUtils {
    private static final Logger     LOG = LoggerFactory.getLogger(QuarkContactsMigrateUtils.class);

    /**
     * Paths of the contact file and the group file. Opening fails when a path is unset; the
     * failure is logged and that step produces no output.
     */
    private String                  addressText      = null;
    private String                  addressGroupText = null;
    private String                  indexFile        = "contacts.index";

    /**
     * The key is account + ";" + group name, and the value is the group's member text as read, or
     * an empty string when absent.
     */
    private Map<String, String>     addrGroups;                                                        /* 联系人分组信息 */
    /**
     * The value holds each group name followed by ";", for example "friends;work;".
     */
    private Map<String, String>     groupsInfo;                                                        /* 联系人所属分组信息 */
    
    private String                  domainName       = null;

    public QuarkContactsMigrateUtils() {
        this.addrGroups = new HashMap<String, String>();
        this.groupsInfo = new HashMap<String, String>();
    }

    /**
     * 
     * 加载地址分组信息
     */
    public void loadAddressGroupInfo() {
        BufferedReader br = null;
        StringBuilder groups = new StringBuilder();
        String account = null;
        int lineNumber = 0;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(addressGroupText),
                    "UTF-8"));
            String line = null;
            while ((line = br.readLine()) != null) {
                lineNumber += 1;
                try {
                    if (line.trim().isEmpty()) {
                        continue;
                    }

                    String[] args = line.split("\t");

                    // Lines are expected as account, group and optional member text, separated by
                    // tabs. The domain test runs before the field-count check, so lines of other
                    // domains are skipped without logging.
                    String accountName = args[0];
                    if(!accountName.contains(domainName)){
                        continue;
                    }
                    
                    if (args.length < 2) {
                        LOG.info("[LINE-FORAMTE] {}", line);
                        continue;
                    }
                    String group = args[1];

                    // Consecutive lines of one account are merged into one name list, which is
                    // stored when the account changes. If an account shows up again after another
                    // one, its later run replaces the earlier entry. For example, lines a/g1,
                    // a/g2, b/g3 give a -> "g1;g2;" and b -> "g3;".
                    if (account != null && account.equals(args[0])) {
                        groups.append(group).append(";");
                    } else {
                        if (account == null) {
                            groups.append(group).append(";");
                            account = args[0];
                        } else {
                            this.groupsInfo.put(account, groups.toString());
                            
                            groups.delete(0, groups.length());
                            groups.append(group).append(";");
                            
                            account = args[0];
                        }
                    }

                    String contacts = null;
                    // Member text is kept only when the line has exactly three fields; otherwise
                    // the group maps to an empty string.
                    if (args.length == 3) {
                        contacts = args[2];
                    }

                    String key = account + ";" + group;
                    if (contacts == null) {
                        contacts = new String("");
                    }
                    this.addrGroups.put(key, contacts);
                } catch (Exception ex) {
                    LOG.error("[LINE-ERR] {}, cause={}", line, ex);
                }
            }

            // Stores the last account's list, which the loop does not store because it only stores
            // on an account change.
            this.groupsInfo.put(account, groups.toString());
        } catch (Exception ex) {
            LOG.error("line number={}, ex={}", lineNumber, ex);
        } finally {
            LOG.info("groupsInfo size={}", this.groupsInfo.size());
            LOG.info("group size={}", this.addrGroups.size());
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * 加载联系人信息
     */
    public void loadAddressInfo() {
        BufferedReader br = null;
        BufferedWriter bw = null;
        List<EYouContact> contacts = new LinkedList<EYouContact>();

        // Group data is loaded on demand only when addrGroups is empty. groupsInfo is not checked,
        // so a non-empty map set through setAddrGroups skips this load and leaves contacts without
        // groups unless groupsInfo was filled earlier.
        if(this.addrGroups == null || this.addrGroups.isEmpty()){
            loadAddressGroupInfo();
        }
        
        try {
            br = new BufferedReader(new InputStreamReader(
                    new FileInputStream(addressText), "UTF-8"));
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(indexFile), "UTF-8"));

            String line = null;
            while ((line = br.readLine()) != null) {
                try {
                    if (line.trim().isEmpty()) {
                        LOG.info("[EMPTY]{}", line);
                        continue;
                    }

                    String[] args = line.split("\t");
                    // Fields are account, contact address, then an optional name and phone. A line
                    // with no second field throws, and it is logged and skipped.
                    String account = args[0];
                    if (!account.contains(domainName)) {
                        continue;
                    }

                    String contactEmail = args[1];
                    String contactName = null;
                    if (args.length >= 3) {
                        contactName = args[2];
                    }

                    String contactTel = null;
                    if (args.length >= 4) {
                        contactTel = args[3];
                    }

                    // An account with no group list gives its contacts an empty group list.
                    String groupInfos = this.groupsInfo.get(account);
                    List<String> contactGroup = new LinkedList<String>();
                    if (groupInfos != null) {
                        String[] groups = groupInfos.split(";");
                        for (String group : groups) {
                            String key = account + ";" + group;
                            String groupEmails = this.addrGroups.get(key);
                            if (groupEmails == null) {
                                continue;
                            }
                            // Membership needs the address to appear in the group's raw contacts
                            // text as a whole address, not as part of a longer one.
                            if (containsAddress(groupEmails, contactEmail)) {
                                contactGroup.add(group);
                            }
                        }
                    }

                    EYouContact contact = new EYouContact();
                    contact.setAccount(account);
                    contact.setContactName(contactName);
                    contact.setContactGroups(contactGroup);
                    contact.addContactElement(EYouContactElementKey.EMAIL.getValue(), contactEmail);
                    // 如果有电话, 添加上.
                    if (contactTel != null && !contactTel.equalsIgnoreCase("NULL")) {
                        // A phone stored as the text NULL, in any case, is treated as no phone.
                        contact.addContactElement(EYouContactElementKey.TEL_OTHER.getValue(),
                                contactTel);
                    }
                    contacts.add(contact);
                } catch (Exception ex) {
                    LOG.error("[LINE-ERR] {}, cause={}", line, ex);
                }
            }
            // All contacts are held in memory and written in one pass after the whole file is
            // read.
            flushContactInfo(contacts, bw);
        } catch (Exception ex) {
            LOG.error("{}", ex);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ex) {
                }
            }
            if (bw != null) {
                try {
                    bw.flush();
                    bw.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * 刷新联系人信息
     */
    private void flushContactInfo(List<EYouContact> contacts, BufferedWriter bw) throws Exception {
        // The flush in finally makes the lines written before a failure reach the file before the
        // exception propagates.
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
    
    private static boolean containsAddress(String text, String address) {
        int from = 0;
        int idx;
        while ((idx = text.indexOf(address, from)) >= 0) {
            int end = idx + address.length();
            if ((idx == 0 || !isAddressChar(text.charAt(idx - 1)))
                    && (end == text.length() || !isAddressChar(text.charAt(end)))) {
                return true;
            }
            // Advancing by one rather than past the match lets overlapping occurrences be checked
            // too.
            from = idx + 1;
        }
        return false;
    }

    /**
     * Letters, digits and the characters . _ - + @ count as part of an address, so a match
     * touching any of them is rejected.
     */
    private static boolean isAddressChar(char c) {
        return Character.isLetterOrDigit(c) || "._-+@".indexOf(c) >= 0;
    }

    /**
     * 生成联系人索引
     */
    public void generateContactIndex(){
        // Without a domain the account filters cannot work, so nothing is read or written.
        if(this.domainName == null){
            LOG.error("no domain name.");
            return;
        }
        loadAddressInfo();
    }

    public String getAddressText() {
        return addressText;
    }

    public void setAddressText(String addressText) {
        this.addressText = addressText;
    }

    public Map<String, String> getAddrGroups() {
        return addrGroups;
    }

    public void setAddrGroups(Map<String, String> addrGroups) {
        this.addrGroups = addrGroups;
    }

    /**
     * Reads address_group.txt and address.txt from the working directory and takes the domain from
     * the first argument.
     */
    public static void main(String []args){
        QuarkContactsMigrateUtils test = new QuarkContactsMigrateUtils();
        test.addressGroupText = "address_group.txt";
        test.addressText = "address.txt";
        test.domainName = args[0];
        test.generateContactIndex();
    }
    
}
