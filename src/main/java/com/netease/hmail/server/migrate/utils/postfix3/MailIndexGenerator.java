/*
 * Builds mail index records for a store whose direct subdirectories are accounts, each holding a
 * Maildir directory. findAccountDir returns every subdirectory of the store path. The inherited
 * generateMailIndex passes each one, with its last path segment as the account name, to
 * getMailIndexRecord. That method reads the Maildir's own cur and new directories as folder 1 and
 * maps three dot-prefixed names to system folder IDs. Other dot-prefixed directories become custom
 * folders with ID 101. main always sets a time window, which is passed to the index writer.
 */
package com.netease.hmail.server.migrate.utils.postfix3;

import com.netease.hmail.server.migrate.utils.tool.BaseMailIndexGenerator;
import com.netease.hmail.server.migrate.utils.tool.MailIndexRecord;
import com.netease.hmail.server.migrate.utils.tool.Tool;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MailIndexGenerator extends BaseMailIndexGenerator {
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
        
        List<String> folders = Tool.listDirs(getEmlStorePath());
        
        for (String firstFolder : folders) {
            
            String[] temp = firstFolder.split(getSplitSeprator());
            LOG.debug("firstFolder:{}, name:{}", firstFolder, temp[temp.length - 1]);
            
            // Every subdirectory is accepted; the split only feeds the debug line.
            result.add(firstFolder);            
        }        
        
        return result;
    }
    
    
    private static final Map<String, Integer> folderId = new HashMap<String, Integer>();
    private static final Map<String, Integer> excludeFolderId = new HashMap<String, Integer>();
    
    static {
          folderId.put(".WRITEBOX", 2);
          folderId.put(".SENDBOX", 3);
          folderId.put(".RUBBISH", 4);          
          
          // A name listed here is skipped without a warning; only the key is used.
          excludeFolderId.put(".xxxxxx", 0);
    }  
    
    /**
     * @param account 账号名
     * @param accountDir eg: 13/20155/13b4b40400207580/Maildir      
     * @return
     * @throws Exception
     */
    @Override
    public List<MailIndexRecord> getMailIndexRecord(String account, String accountDir)
    throws Exception {     
        List<MailIndexRecord> result = new ArrayList<MailIndexRecord>(); 
                
        // accountDir is the parent of Maildir, since "/Maildir" is appended here.
        List<String> dirs = Tool.listDirs(accountDir + "/Maildir");

        for (String dir : dirs) {        
            File f = new File(dir);
            
            String name = f.getName();
            // The top-level cur and new directories are read directly as folder 1 with a null
            // name, while subfolders below get their own cur and new read separately.
            if (name.equals("cur") || name.equals("new")) { //明确写默认目录
                result.addAll(Tool.readAllEmls(dir, account, 1, null));    
                continue;
            }
            
            Integer fid = null;
            String folerName = null;
            
            if (folderId.containsKey(name)) {                    
                fid = folderId.get(name);                
                folerName = "NULL";
            }
            else {
                //查找maildirfolder前面的点，或者有，但被排除
                if (!name.startsWith(".") || excludeFolderId.containsKey(name)) {                
                    if (!excludeFolderId.containsKey(name)) //日志                        
                        LOG.warn("exclude mail dir: {}", f.getAbsolutePath());         
                    
                    continue;
                }                
                
                //自定义文件夹名字
                folerName = name.substring(1); 
                // The leading dot is removed first, so .Work reaches Tool.converFolderName as
                // Work.
                folerName = Tool.converFolderName(folerName);

                LOG.warn("new mail custom dir: {}, {}", folerName, f.getAbsoluteFile());
                fid = 101;
            }
            
            //读取每一封邮件，整理出索引信息            
            result.addAll(Tool.readAllEmls(dir + "/cur", account, fid, folerName));    
            result.addAll(Tool.readAllEmls(dir + "/new", account, fid, folerName));
        }
        
        LOG.debug("account eml size: {} , {} , {}", account, result.size(), accountDir);
        

        return result;
    }

    

        
    public static void main(String[] args) throws Exception{

        MailIndexGenerator generator = new MailIndexGenerator();        
        //for 其它域名
        generator.originDomain = "origin-two.example";
        generator.setEmlStorePath(args[0]);            
        // With only the store path, the window runs from 0 to the current time in milliseconds;
        // otherwise args[1] and args[2] give start and end as long values. Because startTime is
        // then never -1, output goes to a file such as mail.index.0_<end> and the windowed flush
        // is used.
        if (args.length <=  1) {
            generator.startTime = 0;
            generator.endTime = new Date().getTime();
        } else {
            generator.startTime = Long.parseLong(args[1]);
            generator.endTime = Long.parseLong(args[2]);
        }
        generator.encodeFilePath = true;
        
        //过滤掉发件时间在[start, end]之外的邮件；
        generator.generateMailIndex();
    }




    
}
