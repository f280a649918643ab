/*
 * Writes one disk index file for all accounts a subclass finds. generateDiskIndex calls
 * findAccountDir, then getDiskIndexRecord for each directory, taking the account name from the
 * directory's last path segment. It writes every record through Tool.flushDiskIndex into one UTF-8
 * file. The output file name is static, so setOutputMailIndex changes it for every instance.
 */
package com.netease.hmail.server.migrate.utils.tool;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseDiskIndexGenerator {

    //其它域名
    public String originDomain;
    //目录
    public String emlStorePath;
    //其它域名转成HMAIL的域名
    public String hmailDomain;
    
    public boolean encodeFolder = false;
    public boolean encodeFilePath = false;
    
    //输出文件
    public static String outputMailIndex = "disk.index";
    
    public static final Logger LOG = LoggerFactory.getLogger(BaseDiskIndexGenerator.class);
    
    public abstract List<String> findAccountDir();
    
    public abstract List<DiskIndexRecord> getDiskIndexRecord(String account, String accountDir) throws Exception;
    
 
    
    /***
     * 遍历所有账户路径，生成磁盘索引文件
     * @throws Exception 
     */
    public void generateDiskIndex() throws Exception {        
        List<String> accountDirs = findAccountDir();      
        int totalCount = accountDirs.size();
        LOG.info("account total size: {}", totalCount);
        // With no account directories no file is opened, so an earlier disk.index is left
        // untouched.
        if (accountDirs != null && accountDirs.size() > 0) {
            // Opening the FileOutputStream truncates any existing file with this name. The writer
            // is closed in the finally block even if a subclass throws, and that exception then
            // ends the whole run.
            BufferedWriter bw =  new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputMailIndex),"UTF-8"));    
         
            try {
            int i = 0;
            for (String dir : accountDirs) {                    
                // e.g. /data/store/alice splits to a last element alice, which becomes the account
                // name.
                String[] arr = dir.split(getSplitSeprator());            
                List<DiskIndexRecord> list = getDiskIndexRecord(arr[arr.length -1], dir);   
                // i is counted from 0, so the first account logs as 0/N.
                LOG.info("[generateDiskIndex {}/{}] account: {}, size: {}, path: {}", i++, totalCount, arr[arr.length -1], list.size(), dir);
                if (list != null && list.size() > 0 ) {
                    for (DiskIndexRecord record : list) {     
                        Tool.flushDiskIndex(record, bw);                                                     
                       
                        
                    }
                }             
           }

            } finally {
            bw.close();
            }
        }             
    }
    
    /**
     * String.split takes a regular expression, so on Windows the returned two-backslash string is
     * the escaped pattern for a single backslash, while "/" is used as is elsewhere.
     */
    public String getSplitSeprator() {
        if (File.separator.equals("/")) {
            return "/";
        }

        return "\\\\";
    }
    /**
     * @return the originDomain
     */
    public String getOriginDomain() {
        return originDomain;
    }



    /**
     * @param originDomain the originDomain to set
     */
    public void setOriginDomain(String originDomain) {
        this.originDomain = originDomain;
    }



    /**
     * @return the emlStorePath
     */
    public String getEmlStorePath() {
        return emlStorePath;
    }



    /**
     * @param emlStorePath the emlStorePath to set
     */
    public void setEmlStorePath(String emlStorePath) {
        this.emlStorePath = emlStorePath;
    }



    /**
     * @return the hmailDomain
     */
    public String getHmailDomain() {
        return hmailDomain;
    }



    /**
     * @param hmailDomain the hmailDomain to set
     */
    public void setHmailDomain(String hmailDomain) {
        this.hmailDomain = hmailDomain;
    }



    /**
     * @return the outputMailIndex
     */
    public static String getOutputMailIndex() {
        return outputMailIndex;
    }



    /**
     * @param outputMailIndex the outputMailIndex to set
     */
    public static void setOutputMailIndex(String outputMailIndex) {
        BaseDiskIndexGenerator.outputMailIndex = outputMailIndex;
    }
    
    
    
}
