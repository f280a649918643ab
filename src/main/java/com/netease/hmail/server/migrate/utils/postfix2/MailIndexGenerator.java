/*
 * Builds mail index records for a store laid out as one-character top directories. Each of these
 * holds a user directory with one directory per account. findAccountDir collects those account
 * directories, and the inherited generateMailIndex calls getMailIndexRecord on each one, passing
 * the last path segment as the account name. getMailIndexRecord maps fixed folder names to system
 * folder IDs, skips excluded folders, and decodes any other folder name with Tool.decodeByUtf7
 * under ID 101. It then hands each folder to Tool.readAllEmls. The three static tables are filled
 * once when the class loads and are only read afterwards.
 */
package com.netease.hmail.server.migrate.utils.postfix2;

import com.netease.hmail.server.migrate.utils.tool.BaseMailIndexGenerator;
import com.netease.hmail.server.migrate.utils.tool.MailIndexRecord;
import com.netease.hmail.server.migrate.utils.tool.Tool;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MailIndexGenerator extends BaseMailIndexGenerator {

    /**
     * 系统文件夹ID
     */
    static private final Map<String, Integer> folderId = new HashMap<String, Integer>();
        
    /**
     * 排除的文件夹ID
     */
    static private final Map<String, Integer> excludeFolderId = new HashMap<String, Integer>();

    /**
     * 排除的邮件名字
     */
    static private final List<String> excludeNames = new ArrayList<String>();
    
    static {
        // Keys are compared with the last path segment of each folder, so "." matches the account
        // directory itself through the extra entry added in getMailIndexRecord.
        folderId.put(".", 1);
        folderId.put("Drafts", 2);
        folderId.put("Sent", 3);
        folderId.put("Trash", 4);

        // Only the key matters here; a folder whose name is a key is skipped whatever its value.
        excludeFolderId.put("tmp", 0);
        
        // These names go to Tool.readAllEmls as its exclusion list for every folder of every
        // account.
        excludeNames.add("cyrus.cache");
        excludeNames.add("cyrus.header");
        excludeNames.add("cyrus.index");
  }        
    
    public MailIndexGenerator() {
         super();
    }
    
    /**
     * 找到所有账号的路径
     * @return
     */
    @Override
    public List<String> findAccountDir() {
        List<String> result = new ArrayList<String>();
        
        //mbox/0/user/账号
        List<String> folders = Tool.listDirs(getEmlStorePath());
        
        for (String firstFolder : folders) {            
            String[] temp = firstFolder.split(getSplitSeprator());
            LOG.debug("firstFolder:{}, name:{}", firstFolder, temp[temp.length - 1]);
            
            // Only top directories with a one-character name are read; e.g. store/0 leads to
            // store/0/user/alice, while store/backup is skipped.
            if (temp[temp.length -1].length() == 1) {
                List<String> secondFolders = Tool.listDirs(firstFolder + "/user");
                
                for(String secondFolder : secondFolders) {                    
                    LOG.debug("secondFolder:{}, name:{}", secondFolder);
                    result.add(secondFolder);
                }
            }            
        }        
        
        return result;
    }
    
    /**
     * @param account 账号名
     * @param accountDir eg: mbox/0/user/账号
     * @return
     */
    @Override
    public List<MailIndexRecord> getMailIndexRecord(String account, String accountDir)
    throws Exception {     
        List<MailIndexRecord> result = new ArrayList<MailIndexRecord>(); 
        
        //.,Sent,Drafts,Trash, others
        List<String> dirs = Tool.listDirs(accountDir);
        // new File(accountDir + "/.").getName() is ".", so the account's top folder is looked up
        // as folderId "." and read with ID 1. Appending needs the list from Tool.listDirs to be
        // modifiable.
        dirs.add(accountDir + "/.");//顶层目录        
        
        for (String dir : dirs) {        
            File f = new File(dir);
            
            String name = f.getName();
            Integer fid = null;
            String folderName = null;
            
            if (folderId.containsKey(name)) {// 系统目录
                fid = folderId.get(name);                
                // System folders carry the literal text "NULL" as their name rather than a null
                // reference.
                folderName = "NULL";//系统目录，直接写入数据库
            }
            else {
                if (excludeFolderId.containsKey(name)) {
                    if (!excludeFolderId.containsKey(name)) //日志                        
                        LOG.warn("exclude mail dir: {}", f.getAbsolutePath());   
                    continue;
                }
                
                //自定义目录解码
                folderName = Tool.decodeByUtf7(name);                  
                LOG.warn("new mail custom dir: {}, {}", folderName, f.getAbsoluteFile());
                // Every custom folder shares ID 101 and is told apart only by its decoded name.
                fid = 101;
            }
            
            //读取每一封邮件，整理出索引信息  
            result.addAll(Tool.readAllEmls(dir, account, fid, folderName, excludeNames) );           
        }
        
        LOG.debug("account eml size: {} , {} , {}", account, result.size(), accountDir);
        

        return result;
    }

    

        
    /**
     * Prints one decoded sample name, then indexes the store given as args[0], which must be
     * present.
     */
    public static void main(String[] args) throws Exception{
        System.out.println(Tool.decodeByUtf7("&TpJSqHZ+edFtS4vV-"));
        MailIndexGenerator generator = new MailIndexGenerator();        
        //for 其它域名
        generator.originDomain = "origin-one.example";
        generator.setEmlStorePath(args[0]);       
        generator.encodeFilePath = true;
        // startTime and endTime stay at -1, so the index goes to the plain mail.index file through
        // the unwindowed flush.
        generator.generateMailIndex(); 
    }


    
}
