/*
 * Drives mail index generation. generateMailIndex asks the subclass for account directories, reads
 * each account's records through getMailIndexRecord, and writes them in account order into one
 * UTF-8 index file via Tool.flushMailIndex. When a start or end time is set, the file name carries
 * the window and the windowed flush overload is used; otherwise every record goes through the
 * plain overload. The encode flags are passed unchanged to every flush call, and the static output
 * file name is shared by all instances.
 */
package com.netease.hmail.server.migrate.utils.tool;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseMailIndexGenerator {

    //其它域名
    public String originDomain;
    //目录
    public String emlStorePath;
    //其它域名转成HMAIL的域名
    public String hmailDomain;
    
    //过滤掉发件时间在[start, end]之外的邮件
    public long startTime = -1;
    /**
     * -1 in both bounds means no window; setting either one switches to the windowed path.
     */
    public long endTime = -1;
    
    /**
     * Both flags are handed to Tool.flushMailIndex with every record.
     */
    public boolean encodeFolder = false;
    public boolean encodeFilePath = false;
    
    //输出文件
    public static String outputMailIndex = "mail.index";
    
    public static final Logger LOG = LoggerFactory.getLogger(BaseMailIndexGenerator.class);
    
    public abstract List<String> findAccountDir();
    
    public abstract List<MailIndexRecord> getMailIndexRecord(String account, String accountDir) throws Exception;
 
    
    /***
     * 遍历所有账户路径，生成邮件索引文件
     * @throws Exception 
     */
    public void generateMailIndex() throws Exception {        
        List<String> accountDirs = findAccountDir();      
        int totalCount = accountDirs.size();
        LOG.info("account total size: {}", totalCount);
        // An empty account list opens no file, so an existing index file is not truncated.
        if (accountDirs != null && accountDirs.size() > 0) {
            BufferedWriter bw = null;
            // Only both bounds at -1 keep the plain name; e.g. startTime 0 and endTime 1000 write
            // mail.index.0_1000.
            if (startTime == -1 && endTime == -1) {
                bw =  new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputMailIndex),"UTF-8"));
            } else {
                bw =  new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputMailIndex + "." + startTime + "_" + endTime),"UTF-8"));
            }
         
            try {
            int i = 0;
            for (String dir : accountDirs) {                    
                // Splitting on the platform separator takes the last segment as the account name;
                // e.g. store/0/user/alice gives alice.
                String[] arr = dir.split(getSplitSeprator());            
                List<MailIndexRecord> list = getMailIndexRecord(arr[arr.length -1], dir);   
                LOG.info("[generateMailIndex {}/{}] account: {}, size: {}, path: {}", i++, totalCount, arr[arr.length -1], list.size(), dir);
                if (list != null && list.size() > 0) {
                    for (MailIndexRecord record : list) {     
                        // The same test as for the file name picks the flush overload, so a
                        // windowed file name goes with windowed flushing.
                        if (startTime == -1 && endTime == -1) {
                            Tool.flushMailIndex(record, bw, encodeFolder, encodeFilePath);
                        } else {
                            Tool.flushMailIndex(record, startTime, endTime, bw, encodeFolder, encodeFilePath);
                        }                                                 
                       
                        
                    }
                }             
           }

            } finally {
                // Closed even when getMailIndexRecord throws; the exception then stops the
                // remaining accounts.
                bw.close();
            }
        }             
    }
    
    /**
     * The result is a regular expression for String.split: "/" or the escaped pattern matching one
     * backslash.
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
        BaseMailIndexGenerator.outputMailIndex = outputMailIndex;
    }
    
    
    
}
