/*
 * Keeps an in-memory set of user folders that a properties file lists as conflicting, and answers
 * whether a given account, folder id and folder name is in that set. init loads the file and must
 * run before any lookup can match. isConflictUserFolder builds a key of the same shape and tests
 * it for membership.
 */
package com.netease.hmail.server.migrate;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于维护conf/conflict.userfolder.prop文件里配置的冲突用户文件夹信息
 */
public class ConflictUserFolder {

    private static final Logger LOG = LoggerFactory.getLogger(ConflictUserFolder.class);


    private static final String CONFLICT_USERFOLDER_PROPERTIES = "conf/conflict.userfolder.prop";
    //Store conflicted user folder info
    //Format like this :accountWithDomain_folderid_foldername
    private static Set<String> userConflictFolders = new HashSet<String>();

    public static boolean isConflictUserFolder(String accountWithDomain, Long folderId, String foldername) throws Exception {
        // The folder name is URL-encoded so that it matches the stored keys. For example, account
        // a@x, id 257 and name "The User" give "a@x_257_The+User". A null folderId becomes the
        // text null.
        String key = accountWithDomain + "_" + String.valueOf(folderId) + "_" + URLEncoder.encode(foldername, "UTF-8");
        return userConflictFolders.contains(key);
    }

    /**
     * Adds entries to the existing set without clearing it, so calling init again merges the new
     * file's entries with the old ones.
     */
    public synchronized static void init(String propPath) {
        String propFile = null;
        if (propPath == null) {
            // With no path given, reads conf/conflict.userfolder.prop under the HMAIL_HOME system
            // property, or under the built-in default directory when that property is unset.
            String hmHome = System.getProperty("HMAIL_HOME", "/home/coremail/coremail_migrate");
            propFile = hmHome + "/" + CONFLICT_USERFOLDER_PROPERTIES;
        } else {
            propFile = propPath;
        }
        FileInputStream fis = null;
        Reader reader = null;
        try {
            fis = new FileInputStream(propFile);
            reader = new InputStreamReader(fis, "UTF-8");
            Properties prop = new Properties();
            prop.load(reader);
            String conflictInfo = null;
            Set<Object> keySet = prop.keySet();
            Iterator<Object> it = keySet.iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                // A property line "a@x_257=The User" has the key a@x_257 and the value The User,
                // so it is stored as a@x_257_The+User, the same key the lookup builds.
                conflictInfo = key + "_" + URLEncoder.encode(prop.getProperty(key), "UTF-8");
                userConflictFolders.add(conflictInfo);
            }

        } catch (Exception ex) {
            // A read or parse failure is only logged; entries added before the failure stay in the
            // set.
            LOG.warn("load conflict prop file failed, {}, cause={}", propFile, ex);
        }finally{
            if(fis != null){
                try {
                    fis.close();
                } catch (IOException e) {
                    //ignore
                }
            }
            if(reader != null){
                try {
                    reader.close();
                } catch (IOException e) {
                    //ignore
                }    
            }   
        }
        if (!userConflictFolders.isEmpty()) {
            LOG.info("load conflict user folder info success.");
        }
    }

    /**
     * for test
     */
    public static void main(String[] args) throws Exception {
        ConflictUserFolder.init("d:\\conflict.userfolder.prop");
        for(String info: userConflictFolders){
            System.out.println(info);
        }
        String account = "test@mail.example";
        Long folderid = 257L;
        String foldername = "The User";
        System.out.println(ConflictUserFolder.isConflictUserFolder(account, folderid, foldername));
    }

}
