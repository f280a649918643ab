/*
 * Builds a tab-separated index of one mail domain's stored network-disk files from a JDBC
 * database, written to "netfile.index.<domain>". generateIndex runs the steps in a fixed order:
 * init reads conf/db.conf, connects, opens the output writer and resolves the numeric domain id.
 * loadNetFolderInfo then fills folderMap with each folder's full path, and only after that does
 * loadNetfileInfoFromDbFile read every file row and look its folder up in that map. The
 * connection, writer and domain id are instance state set by init, so neither loader works unless
 * init ran first.
 */
package com.netease.hmail.server.migrate.utils.anning;

import com.netease.hmail.common.utils.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EYouNetFileGenerator {
  
  private static final Logger LOG = LoggerFactory.getLogger(EYouNetFileGenerator.class);
  
  private static final String DB_CONF = "conf/db.conf"; 
  
  private static final String RECYCLER = "RECYCLER";
  
  /**
   * Base name of the output file; init appends "." plus the configured domain.
   */
  private final String indexFile = "netfile.index";
  
  /**
   * Put in front of every path extracted from file_id; with the empty default the index holds the
   * bare extracted segment.
   */
  private  String  prefixPath = "";
  
  /**
   * Keys are "account-folderId", values absolute paths that start and end with "/"; written by
   * loadNetFolderInfo and read per file row.
   */
  private Map<String,String> folderMap = new HashMap<String,String>();
  
  private static String currentPath = "C:/Users/someuser/Desktop/doc/site/3/"; 
  
  /**
   * Read from the "domain" property; it names the output file and is the parameter of the domain
   * id lookup.
   */
  private String domainForAccount = null;
  
  private FileOutputStream fout = null;
  
  private BufferedWriter bw = null;
  
  private Connection conn = null;
  
  /* db中获取当前domain的 domain_id */
  private int domainID = -1;
  
  /**
   * Zero-based positions in the file query's select list; callers add 1 because JDBC columns are
   * 1-based, so FILEPATH (4) reads column 5, s.file_id.
   */
  private enum DBKey {
    ACCOUNT(0),
    FILENAME(1),
    FOLDERID(2),
    FOLDERNAME(3),
    FILEPATH(4),
    CREATETIME(5),
    MODIFYTIME(6);

    private int pos;

    private DBKey(int pos) {
      this.pos = pos;
    }

    public int pos() {
      return pos;
    }
  }
  
  /**
   * Streams the file query row by row and writes one index line per row. A failure inside a row is
   * caught and logged, so that row is skipped and the rest continue; a failure of the query itself
   * is rethrown as a RuntimeException.
   */
  private void loadNetfileInfoFromDbFile() {
    
    PreparedStatement preparedStatement = null;
    ResultSet results = null;
    
    // The fourth column is a constant string, and the loop takes the folder path from folderMap by
    // folder id instead; ordering by account name keeps each account's lines together.
    String sql = "select acct_key.acct_name, s.file_name, CONVERT(s.plugin_user_storage_folder_id,char),'folder_name', s.file_id, CONVERT(s.create_time,char), " +
                "CONVERT(s.modify_time,char)  from acct_key,plugin_user_storage_index s where acct_key.acct_id=s.acct_id " +
                "and acct_key.domain_id="+domainID+"   order by acct_key.acct_name ";
    
    try {
      preparedStatement = conn.prepareStatement(sql);
      preparedStatement.execute();
      results = preparedStatement.getResultSet();
      while (results.next()) {
        try{
          String account = StringUtils.trimCharacter(results.getString(DBKey.ACCOUNT.pos()+1), '"');
          String filename = StringUtils.trimCharacter(results.getString(DBKey.FILENAME.pos()+1), '"');
          String folderID = StringUtils.trimCharacter(results.getString(DBKey.FOLDERID.pos()+1), '"');
          String netfolderpath = null;
          // A missing id, the text "null" in any case, or "0" all mean the file sits in the root
          // "/".
          if ( folderID == null || folderID.equalsIgnoreCase("null") ||  folderID.equalsIgnoreCase("0") ) {
            netfolderpath = "/";
          } else {
            // A folder that could not be resolved is logged and the file goes to the root, as the
            // importer does for a folder it doesn't know.
            netfolderpath = folderMap.get(account + "-" + folderID);
            if (netfolderpath == null) {
              LOG.warn("folder not found, account={}, folderid={}", account, folderID);
              netfolderpath = "/";
            }
          }
          
          // file_id 用"-"分割后取第二段，再取"_"之前的内容作为文件路径
          String filepathtmp = StringUtils.trimCharacter(results.getString(DBKey.FILEPATH.pos()+1), '"');
          // Example: file_id "abc-12345_x" splits on "-" to "12345_x", then on "_" to "12345". A
          // file_id without "-" throws on index 1, and the row catch below logs it and skips the
          // row.
          String filepath = filepathtmp.split("-")[1].split("_")[0];
          filepath = prefixPath + filepath;
          
          String createtime = StringUtils.trimCharacter(results.getString(DBKey.CREATETIME.pos()+1), '"');
          String modifytime = StringUtils.trimCharacter(results.getString(DBKey.MODIFYTIME.pos()+1), '"');
          flushIndex(account, filename, filepath, netfolderpath, createtime, modifytime, bw);
        } catch (Exception e) {
          LOG.info("line format incorrect: filepath{}",results.getString(DBKey.FILEPATH.pos()+1));
        }
      }
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    } finally {
      // 关闭资源
      if (results != null) {
        try {
          results.close();
        } catch (Exception e2) {
        }
      }
      if (preparedStatement != null) {
        try {
          preparedStatement.close();
        } catch (Exception e2) {
        }
      }
    }
  }
  
  /**
   * Writes account, URL-encoded file name, path and folder (empty when null), then create and
   * modify time, each followed by a tab, so a line ends with a tab before CRLF. URLEncoder turns
   * "/docs/a b/" into "%2Fdocs%2Fa+b%2F". Flushing after each line puts rows already written into
   * the file even if a later step throws.
   */
  private void flushIndex(String accName, String fileName, String filePath, String netfolder, 
      String createtime, String modifytime, BufferedWriter bw) throws Exception {
    try {
      StringBuilder sb = new StringBuilder();
      sb.append(accName).append("\t");
      sb.append(URLEncoder.encode(fileName,"UTF-8")).append("\t");
      sb.append(URLEncoder.encode(filePath, "UTF-8")).append("\t");
      sb.append(netfolder != null ? URLEncoder.encode(netfolder, "UTF-8") : "").append("\t");
      sb.append(createtime != null ? createtime : "").append("\t");
      sb.append(modifytime != null ? modifytime : "").append("\t");
      sb.append("\r\n");
      bw.write(sb.toString());
      bw.flush();
    } catch (Exception ex) {
      throw ex;
    }
  }
  
  /**
   * key: account(acctName)-folderId, value: parentFolderName + currentFolderName
   */
  private Map<String,String> loadNetFolderInfo() {    
    
    PreparedStatement preparedStatement = null;
    ResultSet results = null;  

    String sql = "select acct_key.acct_name, plugin_user_storage_folder.parent_folder_id, "+
                 "plugin_user_storage_folder.plugin_user_storage_folder_id, plugin_user_storage_folder.folder_name "+
                 "from acct_key,plugin_user_storage_folder  where acct_key.acct_id=plugin_user_storage_folder.acct_id and "+
                 "acct_key.domain_id="+domainID+" order by acct_key.acct_name, plugin_user_storage_folder.parent_folder_id"; 
    try {

      preparedStatement = conn.prepareStatement(sql);
      preparedStatement.execute();
      results = preparedStatement.getResultSet();
      while (results.next()) {
        String account = results.getString(1);
        String parentid = results.getString(2);
        String folderid = results.getString(3);
        String foldername = results.getString(4);
        String key = account + "-" + folderid;
        // Example: folder 7 "docs" with parent 0 for account "u" gives "u-7" -> "/docs/"; folder 9
        // "img" with parent 7 then gives "u-9" -> "/docs/img/".
        if ( parentid.equals("0") ) //根目录
        {
          folderMap.put(key, "/"+foldername+"/");
        } else {
          // 子目录，拼接在父目录路径之后
          String parentkey = account + "-" + parentid;
          if (folderMap.containsKey(parentkey)){
            String parentpath = folderMap.get(parentkey);
            folderMap.put(key, parentpath + foldername + "/");
          } else {
            LOG.error("not found parent folder, acc={}, par={}, folderid={}", account, parentid, folderid);
          }
        }
      }
      
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    } finally {
      // 关闭资源
      if (results != null) {
        try {
          results.close();
        } catch (Exception e2) {
        }
      }
      if (preparedStatement != null) {
        try {
          preparedStatement.close();
        } catch (Exception e2) {
        }
      }
    }
    
    // Returns the shared field; generateIndex ignores the value because the file loader reads
    // folderMap directly.
    return folderMap;
  }
  
  /**
   * Runs the three steps in the order their data needs. Cleanup closes the connection first, and
   * its inner finally still closes the writer, which closes the stream under it, or only the
   * stream if the writer was never created.
   */
  public void generateIndex() throws Exception {
    try {
      init();
      loadNetFolderInfo();
      loadNetfileInfoFromDbFile();
      LOG.info("done.");
    } finally {
      try {
        if (conn != null) {
          conn.close();
        }
      } finally {
        if (bw != null) {
          bw.close();
        } else if (fout != null) {
          fout.close();
        }
      }
    }
  }
  
  /**
   * Reads the driver, domain, url, user and password properties from conf/db.conf, relative to the
   * working directory. It then loads the driver class, connects, and opens the output file,
   * replacing any file of that name. The UTF-8 writer and the domain id lookup come last, and both
   * loaders need all of this state.
   */
  public void init() throws Exception {
    Properties prop = new Properties();
    try (FileInputStream in = new FileInputStream(new File(DB_CONF))) {
      prop.load(in);
    }
    
    Class.forName(prop.getProperty("driver"));
    domainForAccount = prop.getProperty("domain");
    conn = DriverManager.getConnection(prop.getProperty("url"), prop.getProperty("user"),prop.getProperty("password"));
    LOG.info("domain for account: {}, {}, {}, {}",domainForAccount);
    
    fout = new FileOutputStream(indexFile+"."+domainForAccount);
    bw = new BufferedWriter(new OutputStreamWriter(fout, "UTF-8"));
    getDomainID();
  }
  
  /**
   * Takes the id from the second column of each domain_key row matching the name, so with several
   * matches the last one wins. With no match the id stays -1, a warning is logged, and both later
   * queries filter on domain_id=-1.
   */
  private void getDomainID() throws Exception {
    
    PreparedStatement preparedStatement = null;
    ResultSet results = null;

    int id = -1;
    
    String sql = "select * from domain_key where domain_name=?"; 
    try {

      preparedStatement = conn.prepareStatement(sql);
      preparedStatement.setString(1, domainForAccount);
      preparedStatement.execute();
      results = preparedStatement.getResultSet();
      while (results.next()) {
        id = results.getInt(2);
        LOG.info("domain_name={}, domain_id={}", domainForAccount, id);
      }
      
      if (id == -1){
        LOG.warn("can't find domainId: {}", domainForAccount);
      }

      domainID = id;

    } catch (Exception ex) {
      throw ex;
    } finally {
      // 关闭资源
      if (results != null) {
        try {
          results.close();
        } catch (Exception e2) {
        }
      }
      if (preparedStatement != null) {
        try {
          preparedStatement.close();
        } catch (Exception e2) {
        }
      }
    }
    return;
  }

  
  /**
   * Runs the whole export with conf/db.conf resolved against the current directory.
   */
  public static void main(String[] args) throws Exception {
    new EYouNetFileGenerator().generateIndex();
  }
}
