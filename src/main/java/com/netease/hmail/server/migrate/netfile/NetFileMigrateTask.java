/*
 * Uploads the local files listed in a whitespace-separated index file to the net-disk service, one
 * account at a time, placing each file under a net folder whose id is looked up by account and
 * folder path. The work runs in two passes: beginCreateNetFileFolder walks the index, creates any
 * missing folder chain through the service and appends account, path and folder id lines to the
 * folder info file; call() later has the service load that file into fidMapping and then uploads
 * each indexed file. fidMapping and username are state shared by these passes, and the volatile
 * stop flag lets another thread end an upload run between lines. Two side tasks list file ids for
 * a set of accounts and push stored create times onto files already uploaded.
 */
package com.netease.hmail.server.migrate.netfile;

import com.netease.hmail.server.migrate.IMigrateTask;
import com.netease.hmail.server.migrate.SysConfig;
import com.netease.hmail.server.migrate.netfs.remote.HMailNetFileService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * migrate task that uploads the net files listed in an index file.
 */
public class NetFileMigrateTask implements IMigrateTask {

    private static final Logger LOG = LoggerFactory.getLogger(NetFileMigrateTask.class);

    public static final String product = "cloudstorage.mail.qiye";

    /**
     * Zero-based column of the URL-encoded net folder path in an index line, so a line needs at
     * least four columns to name a folder.
     */
    private static final int POS_OF_FOLDER_PATH = 3;

    private String filepath = null;

    /**
     * Account of the line being processed, rewritten by the parsing methods as they move from one
     * account to the next.
     */
    private String username = null;

    private String indexfile = null;

    /**
     * Appended after "@" to the first index column to form the full account name.
     */
    private String migrateDomainName = null;

    /**
     * Relative to the working directory unless replaced by the setter; written by the folder pass
     * and read back through the service in call().
     */
    private String netfolderInfoFile = "netfolder.info";

    /**
     * Maps a getFidMappingKey key (account, "_", folder path ending in "/") to the service's
     * folder id; the root "/" is stored as -1.
     */
    private Map<String, Long> fidMapping = new HashMap<String, Long>();

    private HMailNetFileService service = new HMailNetFileService();

    /**
     * stop signal.
     */
    private volatile boolean stop = false;

    /**
     * constructor.
     * 
     * @param indexfile
     *            index file listing the files to migrate
     */
    public NetFileMigrateTask(String indexfile) {
        this.indexfile = indexfile;
    }

    /**
     * Reads one account per line, trimmed and deduplicated by the set, and hands them all to the
     * service in a single call; any failure, including a missing file, is only logged.
     */
    public void fetchAllUserNetFilesID(String accountsfile) {
        Set<String> accounts = new HashSet<String>();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(accountsfile), "UTF-8"));
            String line = null;
            while ((line = br.readLine()) != null) {
                accounts.add(line.trim());
            }
            LOG.info("account size={}", accounts.size());
            service.listAllUserFilesId(accounts);
        } catch (Exception ex) {
            LOG.warn("get all user failed, {}", ex);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {}
            }
        }

    }

    /**
     * Runs only the folder-creation pass; without a domain nothing is read, since every account
     * name needs the "@" suffix.
     */
    public void beginCreateNetFileFolder(String indexfile, String domainName) {
        if (domainName == null) {
            LOG.info("domain name is null.");
            return;
        }
        setMigrateDomainName(domainName);
        parseMigrateIndexFile(indexfile);
    }

    /**
     * Joins two lists to set create times: the time list holds tab-separated account, URL-encoded
     * filename and time, and the id list holds comma-separated key=value fields where fields 3, 4
     * and 6 carry account, filename and file id.
     */
    public void beginUpdateFileCreateTime(String fileIdList, String fileTimeList) {
        BufferedReader fidReader = null;
        BufferedReader timeReader = null;
        Map<String, Long> fileMapping = new HashMap<String, Long>();
        try {
            fidReader = new BufferedReader(new InputStreamReader(new FileInputStream(fileIdList), "UTF-8"));
            timeReader = new BufferedReader(new InputStreamReader(new FileInputStream(fileTimeList), "UTF-8"));

            String line = null;
            while ((line = timeReader.readLine()) != null) {
                String[] args = line.split("\t");
                String account = args[0];
                String filename = URLDecoder.decode(args[1], "UTF-8");
                Long time = Long.valueOf(args[2]);
                // When the same account and filename appear twice, the first time read is kept.
                if (fileMapping.containsKey(getMappingKey(account, filename))) {
                    continue;
                }
                fileMapping.put(getMappingKey(account, filename), time);
            }
            LOG.info("file time mapping size={}", fileMapping.size());
            line = null;
            while ((line = fidReader.readLine()) != null) {
                String[] args = line.split(",");
                String account = args[3].split("=")[1];
                // A malformed id line (too few fields or no "=") throws into the outer catch and
                // ends the whole loop, while a failing service update is caught per line below.
                if (username == null || !username.equalsIgnoreCase(account)) {
                    username = account;
                }
                String filename = URLDecoder.decode(args[4].split("=")[1], "UTF-8");
                String fidstr = args[6].split("=")[1];
                Long fid = Long.valueOf(fidstr);
                Long time = fileMapping.get(getMappingKey(account, filename));
                if (time == null) {
                    SKIP_LOG.info("[NO_TIME] account={}, filename={}", account, args[4].split("=")[1]);
                } else {
                    try {
                        service.updateNetFileTime(account, fid, time);
                    } catch (Exception ex) {
                        ERROR_LOG.info("[Update] account={}, fid={}, time={}, cause={}", account, fid, time, ex);
                    }
                }
                // Pauses 100 ms after each id line, so a list of 600 lines takes at least a
                // minute.
                Thread.sleep(100);
            }
        } catch (Exception ex) {
            LOG.warn("{}", ex);
        } finally {
            if (fidReader != null) {
                try {
                    fidReader.close();
                } catch (IOException e) {}
            }
            if (timeReader != null) {
                try {
                    timeReader.close();
                } catch (IOException e) {}
            }
        }
    }

    /**
     * @param currentFolderID
     */
    private void parseIndexFile(long currentFolderID) {
        LOG.info("encoding2:{}", System.getProperty("file.encoding"));
        FileInputStream fin = null;
        BufferedReader br = null;
        try {
            fin = new FileInputStream(indexfile);
            br = new BufferedReader(new InputStreamReader(fin, "UTF-8"));
            String line = null;
            while ((line = br.readLine()) != null) {
                // Checked before each line, so a stop request takes effect after the upload in
                // progress finishes.
                if (stop) {
                    LOG.warn("force stop index-path[{}]", indexfile);
                    break;
                }

                // ignore empty line
                if (line.trim().isEmpty()) {
                    continue;
                }

                try {
                    // Any run of whitespace separates columns, so none of the columns may hold a
                    // raw space; URL encoding keeps encoded ones free of spaces.
                    String[] record = line.split("\\s+");
                    String name = record[0];

                    name += "@" + migrateDomainName;
                    if (username == null || !username.equalsIgnoreCase(name)) {
                        username = name;
                    }
                    // The filename is passed to the service as it appears in the line, while the
                    // local path is URL-decoded first.
                    String filename = record[1];
                    String filepath = record[2];
                    File netfile = new File(URLDecoder.decode(filepath, "UTF-8"));
                    LOG.debug("user={}, file={}, name={}", name, URLDecoder.decode(filepath, "UTF-8"),
                            URLDecoder.decode(filename, "UTF-8"));
                    
                    long parentId = currentFolderID;

                    if (record.length >= POS_OF_FOLDER_PATH + 1) {
                        String netFolders = URLDecoder.decode(record[POS_OF_FOLDER_PATH], "UTF-8");
                        // The folder index keys end with "/", as written by parseMigrateIndexFile.
                        netFolders = netFolders.endsWith("/") ? netFolders : netFolders + "/";
                        LOG.info("user={}, net folders={}, key={}", name, netFolders, getFidMappingKey(name, netFolders));
                        if (fidMapping.containsKey(getFidMappingKey(name, netFolders))) {
                            // A lookup key for "/a/b" becomes "name_/a/b/" after the slash is
                            // added above, matching what flushNetDirectoryIndex recorded.
                            parentId = fidMapping.get(getFidMappingKey(name, netFolders));
                        } else {
                            LOG.warn("No net folders info , user={}, folders={}", name, netFolders);
                            // A folder path with no recorded id falls back to -1, the same value
                            // the root carries.
                            parentId = -1;
                        }
                    }
                    Long createtime = System.currentTimeMillis();
                    Long modifytime = System.currentTimeMillis();
                    // Times are read only when both columns are present; a 13-digit value is taken
                    // as milliseconds, any other length as seconds, so "1500000000" becomes
                    // 1500000000000.
                    if (record.length >= 6) {
                        if (record[4].length() == 13) {
                            createtime = Long.parseLong(record[4]);
                        } else {
                            createtime = Long.parseLong(record[4]) * 1000;
                        }
                        
                        if (record[5].length() == 13) {
                            modifytime = Long.parseLong(record[5]);
                        } else {
                            modifytime = Long.parseLong(record[5]) * 1000;
                        }
                    }
                    // A return of -1 is logged as a missing local file, 200 as success, and every
                    // other code as an upload error.
                    int code = service.simpleUpload(name, netfile, parentId, filename, createtime, modifytime);
                    if (code == -1) {
                        SKIP_LOG.info("[no-file] user={}, file={}, parent_id={}", name, netfile.getAbsolutePath(),
                                parentId);
                    } else if (code == 200) {
                        SUCCESS_LOG.info("user={}, file={}, parent_id={}", name, netfile.getAbsolutePath(), parentId);
                    } else {
                        ERROR_LOG.info("[UPLOAD] code={}, user={}, file={}, parent_id={}", code, name,
                                netfile.getAbsolutePath(), parentId);
                    }
                } catch (Exception ex) {
                    // Catching here keeps one bad line, such as fewer than three columns or a
                    // non-numeric time, from stopping the rest of the file.
                    ERROR_LOG.info("[Unknow]error, line={}, cause={}", line, ex);
                }
            }
        } catch (Exception ex) {
            // Reached only by failures outside the per-line catch, such as an index file that
            // cannot be opened.
            ERROR_LOG.info("[INDEX_FILE_ERR] {}, cause={}", indexfile, ex);
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (Exception ex) {
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Joins account and folder path with "_", for example "u@d" and "/a/" give "u@d_/a/".
     */
    private String getFidMappingKey(String name, String folderpath) {
        return name + "_" + folderpath;
    }

    /**
     * 同时建立网盘文件夹
     * 建立索引文件，方便后续使用
     * 
     * @param filepath
     */
    private void parseMigrateIndexFile(String filepath) {
        BufferedReader br = null;
        BufferedWriter bw = null;
        File in = new File(filepath);
        try {
            // FileReader decodes with the platform default charset, unlike the explicit UTF-8 used
            // for the output and the other readers.
            br = new BufferedReader(new FileReader(in));
            // Writes to the netfolderInfoFile (default "netfolder.info" in the working directory), the
            // file call() loads. Each created directory is flushed as it is made, so the file keeps
            // what was created before a failure.
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(netfolderInfoFile), "UTF-8"));

            String line = null;
            while ((line = br.readLine()) != null) {
                // ignore empty line
                if (line.trim().isEmpty()) {
                    continue;
                }
                String[] elems = line.split("\\s+");
                if (elems.length <= POS_OF_FOLDER_PATH) {
                    LOG.info("[NO_FOLDER_NAME] {}", line);
                    continue;
                }
                String name = elems[0].trim();
                String folderpath = URLDecoder.decode(elems[POS_OF_FOLDER_PATH], "UTF-8");

                name += "@" + migrateDomainName;
                String key = getFidMappingKey(name, folderpath);
                // Skips a line whose exact account and decoded folder path were already handled as
                // a key.
                if (fidMapping.containsKey(key)) {
                    continue;
                }

                String route = "/";
                if (username == null || !username.equals(name)) {
                    username = name;
                }
                // Seeds each account's root "/" with id -1 once, so the first folder below it has
                // a parent to look up.
                if (!fidMapping.containsKey(getFidMappingKey(username, route))) {
                    fidMapping.put(getFidMappingKey(username, route), -1L);
                    flushNetDirectoryIndex(username, route, -1L, bw);
                }
                LOG.info("user={}, dir={}", username, folderpath);
                // Dropping the first character assumes the path starts with "/". For "/a/b": "a"
                // gives route "/a/" with parent key "/" (id -1); "b" gives route "/a/b/" and,
                // since tmp "/a/b" has its last "/" at index 2, the parent key "/a/".
                for (String path : folderpath.substring(1).split("/")) {
                    // "/" itself, or a doubled "/", names no folder.
                    if (path.isEmpty()) {
                        continue;
                    }
                    String tmp = route + path;
                    route += path + "/";
                    key = getFidMappingKey(username, route);
                    if (!fidMapping.containsKey(key)) {
                        // The parent is always created or seeded earlier in this walk, because
                        // routes are built one segment at a time from the root.
                        long parentFid = fidMapping.get(getFidMappingKey(username, route.substring(0,
                                tmp.lastIndexOf("/") + 1)));
                        long fid = service.createNetFileDir(name, path, parentFid);
                        fidMapping.put(getFidMappingKey(username, route), fid);
                        flushNetDirectoryIndex(username, route, fid, bw);
                    }
                }
            }
        } catch (Exception ex) {
            LOG.error("exception, cause={}", ex);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * @param fullDirPath
     * @param bw
     * @throws Exception
     */
    private void flushNetDirectoryIndex(String username, String fullDirPath, Long fid, BufferedWriter bw)
            throws Exception {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(username).append("\t");
            if (fullDirPath != null) {
                sb.append(URLEncoder.encode(fullDirPath, "UTF-8")).append("\t");
            }
            sb.append(fid);
            sb.append("\r\n");
            bw.write(sb.toString());
            bw.flush();
        } catch (Exception ex) {
            throw ex;
        }
    }

    private String getMappingKey(String account, String filename) {
        return account + "_" + filename;
    }

    /**
     * @return the stop
     */
    public boolean isStop() {
        return stop;
    }

    /**
     * @param stop
     *            the stop to set
     */
    public void setStop(boolean stop) {
        this.stop = stop;
    }

    /**
     * @return the filepath
     */
    public String getFilepath() {
        return filepath;
    }

    /**
     * @param filepath
     *            the filepath to set
     */
    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    /**
     * @return the username
     */
    public String getUsername() {
        return username;
    }

    /**
     * @param username
     *            the username to set
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * @return the netfolderInfoFile
     */
    public String getNetfolderInfoFile() {
        return netfolderInfoFile;
    }

    /**
     * @param netfolderInfoFile
     *            the netfolderInfoFile to set
     */
    public void setNetfolderInfoFile(String netfolderInfoFile) {
        this.netfolderInfoFile = netfolderInfoFile;
    }

    /**
     * @return the indexfile
     */
    public String getIndexfile() {
        return indexfile;
    }

    /**
     * @param indexfile
     *            the indexfile to set
     */
    public void setIndexfile(String indexfile) {
        this.indexfile = indexfile;
    }

    /**
     * @return the migrateDomainName
     */
    public String getMigrateDomainName() {
        return migrateDomainName;
    }

    /**
     * @param migrateDomainName
     *            the migrateDomainName to set
     */
    public void setMigrateDomainName(String migrateDomainName) {
        this.migrateDomainName = migrateDomainName;
    }

    /*
     * (non-Javadoc)
     * @see java.util.concurrent.Callable#call()
     */
    @Override
    public String call() throws Exception {
        if (indexfile == null) {
            ERROR_LOG.info("index file is null");
        }
        try {
            service.setNetfolderInfoFile(netfolderInfoFile);
            fidMapping = service.loadNetFolderInfo();
            parseIndexFile(-1L);
            LOG.info("index file {" + indexfile + "} migrate done.");
            return "file " + indexfile + " done";
        } catch (Exception ex) {
            LOG.error("index file {} migrate failed", indexfile, ex);
            return null;
        }
    }

    public static void main(String[] args) throws Exception {
        // The net-disk server's URLs: settings of the importers' configuration.
        SysConfig.init("conf/mailmigrate.xml");
        // The first argument is the index file and the second the domain; only the folder pass
        // runs here, so uploads need a later call().
        NetFileMigrateTask test = new NetFileMigrateTask(args[0]);
        test.beginCreateNetFileFolder(args[0], args[1]);
    }
}
