/*
 * Exports each user's address-book contacts for one domain as JSON lines in
 * "<domain>.contacts.index". The static block loads the column-to-element mapping from the
 * "fields" file and opens the shared static writer. generateIndex then reads all_user.csv into a
 * userId-to-account map and, for each user with a "<userId>_address.db" SQLite file, reads groups
 * and contacts. Each contact's columns are mapped to elements, and only contacts carrying an "ei"
 * element are written. The SQLite JDBC driver must be loaded before any per-user file is opened,
 * which main does first.
 */
package com.netease.hmail.server.migrate.utils.anning;

import com.alibaba.fastjson.JSON;
import com.netease.hmail.common.utils.StringUtils;
import com.netease.hmail.server.migrate.contacts.EYouContact;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenerateContactIndex {
    private static final Logger LOG = LoggerFactory.getLogger(GenerateContactIndex.class);
    
    private static String currentPath = "C:/Users/someuser/Desktop/doc/gd/"; 
    private static String DOMAIN_NAME = "customer.example";
    /**
     * Directory holding one SQLite address book per user, named "<userId>_address.db".
     */
    private static String dbFilePath = currentPath +"addressDatas/" + DOMAIN_NAME+ "/";
    
    private static FileOutputStream fout = null;
    
    private static BufferedWriter bw = null;
    
    /**
     * addr column name to contact element key, as read from the "fields" file.
     */
    private static Map<String,String> fields = new HashMap<String,String>();
    
    /**
     * addr columns that have no mapping on purpose; processContactElements skips them without a
     * warning.
     */
    private static List<String> ignoredFields = new ArrayList<String>();
    
    static {
      // Exceptions here are only logged. If the fields file can't be read, fields stays empty and
      // bw stays null, and flushContactInfo then writes nothing.
      try {
        fields = initFieldsMap();
        fout = new FileOutputStream(currentPath + DOMAIN_NAME+ ".contacts.index");
        bw = new BufferedWriter(new OutputStreamWriter(fout, "UTF-8"));
        
        ignoredFields.add("id");
        ignoredFields.add("name");
        ignoredFields.add("modifytime");
        ignoredFields.add("ordername");
        ignoredFields.add("gr");
        ignoredFields.add("del");
        ignoredFields.add("deltime");
        ignoredFields.add("sendmails");
        ignoredFields.add("lastname");
        ignoredFields.add("firstname");
        ignoredFields.add("email1");
        ignoredFields.add("email2");
        ignoredFields.add("url");
        ignoredFields.add("jpeg");
        ignoredFields.add("unit");
        
      } catch (Exception e) {
        LOG.warn( e.toString());
      }
    }
    
    /**
     * Each line splits on runs of whitespace; the first two tokens become column name and element
     * key, and lines with fewer tokens are skipped. A repeated column name keeps its last mapping.
     */
    private static Map<String, String> initFieldsMap() throws Exception {
      String mailsPath = currentPath + "fields";
      Map<String, String> map = new HashMap<String, String>();

      BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(mailsPath))));
      
      String line = null;

      while ((line = br.readLine()) != null) {
        String[] arr = line.split("\\s+");// 空格切换,注意分割正则表达式
        if (arr.length>= 2 ) {
          map.put(arr[0].trim(), arr[1].trim());
        }
      }
      LOG.debug("initFieldsMap size: {}",map.keySet().size());
      br.close();
      return map;
    }
    
    /**
     * 
     * map key: userid , value: account name
     */
    private static Map<String,String> initUserMap() throws Exception {
      // Splits each line on plain commas, without quote handling, and uses column 0 as the user id
      // and column 2 as the mail address. Only addresses ending in "@" + DOMAIN_NAME are kept,
      // mapped to their local part, so "101,x,alice@<domain>" gives "101" -> "alice". Lines with
      // fewer than three fields are logged, and a repeated user id keeps its last account.
      String mailsPath = currentPath + "all_user.csv";
      Map<String,String> map = new HashMap<String,String>();
      
      BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(mailsPath))));

      String line = null;

      while ((line = br.readLine()) != null) {
        
        String[] arr = line.split(",");
        
        if (arr.length>=3) {
          String mail = arr[2].trim();
          if (mail.endsWith("@"+DOMAIN_NAME)) {
            int index = mail.indexOf( "@" + DOMAIN_NAME);
            map.put(arr[0].trim(), mail.substring(0, index));
          }
        } else {
          LOG.warn("initUserMap: line format not correct:{}",line);
        }
      }
      LOG.info("initUserMap account size: {}",map.keySet().size());
      br.close();
      return map;
    }
    
    /**
     * Goes through users in HashMap order; the progress count includes users skipped for having no
     * database file.
     */
    public static void generateIndex() throws Exception{
      
      Map<String,String> userMap = initUserMap();
      int count = 0;
      for ( Map.Entry<String, String> item: userMap.entrySet()){
          count++;
          if (count %100 ==0){
            LOG.debug("file count:{}",count);
          }
          String userId = item.getKey();
          File dbFile = new File(dbFilePath + userId +"_address.db");
          if (!dbFile.exists()){
              LOG.warn("no address db file : userId={}, userName={},file={}"
                    ,item.getKey(),item.getValue(),dbFile.getAbsolutePath());
              continue;
          }
          List<EYouContact> contacts = getContactsAndGroups(item.getKey(),item.getValue());
          flushContactInfo(contacts);
      }  
    }
    
    /**
     * for single address.db file 
     * @param userId
     */
    public static void generateIndex(String userId) throws Exception{
      Map<String,String> userMap = initUserMap();
      File dbFile = new File(dbFilePath + userId +"_address.db");
      if (!dbFile.exists()){
          LOG.warn("no address db file : userId={}, userName={}",userId,userMap.get(userId));
          return;
      }
      List<EYouContact> contacts = getContactsAndGroups(userId,userMap.get(userId));
      flushContactInfo(contacts);
    }
    
    /**
     * 
     * @param accountId : db file name 
     * @param accountName : account name
     */
    private static List<EYouContact> getContactsAndGroups(String accountId,String accountName) throws Exception{
        Connection conn = DriverManager.getConnection("jdbc:sqlite:" + dbFilePath+ accountId+"_address.db");
        PreparedStatement preparedStatement = null;
        ResultSet results = null; 
        
        try {
        List<EYouContact> contacts = new LinkedList<EYouContact>();
        
        //first fetch group info
        String getGroupSql = "select id,name from mgroup ";
        preparedStatement = conn.prepareStatement(getGroupSql);
        preparedStatement.execute();
        results = preparedStatement.getResultSet();
        Map<String,String> groupMap = new HashMap<String,String>();
        while (results.next()) {
          groupMap.put(results.getString(1),results.getString(2));
        }
        
        // The group result and statement are closed here because the variables are reused for the
        // contact query, and the finally block only sees the second pair.
        results.close();
        preparedStatement.close();
        //fetch contract entity and contract elements info
        String getContractSql = "select addr.id,addr.name,addr.email,addr.gr,addr.*  from  addr where del is null";
        preparedStatement = conn.prepareStatement(getContractSql);
        preparedStatement.execute();
        results = preparedStatement.getResultSet();

        while (results.next()) {
            int cid = results.getInt(1);
            String cName = results.getString(2);

            String gnames = results.getString(4);
            EYouContact contact = new EYouContact();
            contact.setAccount(accountName);
            contact.setContactName(cName);
            contact.setContactID(cid);
            // gr holds comma-separated group ids, so "3,5" adds the names of groups 3 and 5; an id
            // missing from mgroup is logged and not added.
            if (StringUtils.isNotEmpty(gnames)) {
              
                //gr字段是组的ID  用逗号分隔的string，根据id映射到组的名称
                String[] groups = gnames.split(",");

                if (groups == null || groups.length < 1) {
                } else {
                    for (String group : groups) {
                        if (groupMap.get(group)!= null) {
                            contact.addContactGroups(groupMap.get(group));
                        } else {
                          LOG.warn("no group name, account={},groupid={}",accountId,group);
                        }
                    }
                }
            }

            processContactElements(contact, results);
            
            Map contactElementMap = contact.getContactElement();
            // The "ei" key only appears if the fields file maps some addr column to it; contacts
            // without it are logged and dropped.
            if ((contactElementMap!=null) && (contactElementMap.get("ei")!= null)){
                contacts.add(contact);
            } else {
              LOG.warn("this contact has no email ,ingore it, account={},cid={}",accountId,cid);
            }
        }
        return contacts;
        } finally {
          //关闭
          if ( results != null ) results.close();
          if ( preparedStatement != null ) preparedStatement.close();
          if ( conn != null ) conn.close();
        }
    }
    
    /*
     * 从第5列起为 addr 表的各字段，按 fields 文件映射为联系人元素的 key，
     * ignoredFields 中的字段不导入
     */
    private static void processContactElements(EYouContact contact,ResultSet result) throws Exception{
        
        ResultSetMetaData metaData = result.getMetaData();
        int count = metaData.getColumnCount();
        for (int startIndex=5;  startIndex<= count;  startIndex++){
          String key = metaData.getColumnName(startIndex);
          String value = result.getString(startIndex);
          if (StringUtils.isEmpty(value)) continue;
          if (fields.keySet().contains(key)){
            String field = fields.get(key);
            contact.addContactElement(field, value);
          } else if (!ignoredFields.contains(key)) {
            LOG.warn("contact elements has no key:{} ",key);
          }
        }
    }
  
  /**
   * Writes one JSON object per contact, each followed by CRLF. The flush in finally puts lines
   * already written into the file even when serialization fails partway.
   */
  private static void flushContactInfo(List<EYouContact> contacts) throws Exception {
    
    if ( bw == null ) {
      LOG.warn("writer is not init.");
      return;
    }
    try{
      for (EYouContact contact:contacts){
        bw.write(JSON.toJSONString(contact));
        bw.write("\r\n");
      }
    } catch (Exception ex){
      throw ex;
    } finally {
      bw.flush();
    }
  }
  
  
  /**
   * The SQLite driver is loaded explicitly before generateIndex opens any "jdbc:sqlite:"
   * connection.
   */
  public static void main(String[] args) throws Exception {
    Class.forName("org.sqlite.JDBC");
    generateIndex();
  }
}
