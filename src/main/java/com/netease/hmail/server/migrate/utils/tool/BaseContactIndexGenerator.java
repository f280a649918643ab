/*
 * Declares the steps a contact index generator supplies: finding account directories, reading
 * records per account, and generating the contact index from a database. It inherits database
 * settings from AbstractSqlGenerator and names its default output contact.index.
 */
package com.netease.hmail.server.migrate.utils.tool;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseContactIndexGenerator extends AbstractSqlGenerator{

    //其它域名
    public String originDomain;
    //目录
    public String emlStorePath;
    //其它域名转成HMAIL的域名
    public String hmailDomain;
    
    public long startTime = -1;
    public long endTime = -1;
    
    //输出文件
    public static String outputMailIndex = "contact.index";
    
    public static final Logger LOG = LoggerFactory.getLogger(BaseContactIndexGenerator.class);
    
    public abstract List<String> findAccountDir();
    
    public abstract List<MailIndexRecord> getMailIndexRecord(String account, String accountDir) throws Exception;
    
    public abstract void generateContactIndexFromDB() throws Exception;
    
}
