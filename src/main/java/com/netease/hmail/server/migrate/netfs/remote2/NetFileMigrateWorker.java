/*
 * Migrates one account's net-disk folders and files from the cm side to the hm side, driven by an
 * index list of whitespace-separated lines whose fourth column is a URL-encoded folder path. The
 * constructor collects those paths into needMigrateFolder. doMigrate checks the deadline and
 * initializes hmService, then builds the folder tree level by level in migrateNetFolder, recording
 * each created path's hm id in migratedFolder. doMigrateNetFiles then reads the same lines again,
 * finds each file on local disk and uploads it into the folder id looked up in migratedFolder, so
 * folders must be migrated first. A separate redo path lists files through apiCaller and
 * re-uploads files recorded as failed.
 */
package com.netease.hmail.server.migrate.netfs.remote2;

import com.alibaba.fastjson.JSON;
import com.netease.hmail.server.migrate.AbstractNetFileWorker;
import com.netease.hmail.server.migrate.NetFileMigrateResult;
import com.netease.hmail.server.migrate.SysConfig;
import com.netease.hmail.server.migrate.cm.CMAbstractRequest;
import com.netease.hmail.server.migrate.cm.CMApiFuncCaller;
import com.netease.hmail.server.migrate.cm.CMDefaultResponse;
import com.netease.hmail.server.migrate.cm.CMNetFolderListFileInfosRequest;
import com.netease.hmail.server.migrate.cm.CMNetFolderListFileInfosResponse;
import com.netease.hmail.server.migrate.cm.CMServiceProvider;
import com.netease.hmail.server.migrate.cm.data.CMNetFolderFileInfo;
import com.netease.hmail.server.migrate.remote2.RpcMigrateConfig;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetFileMigrateWorker extends AbstractNetFileWorker {  
	
	/**
	 * hmailAccountName is acName with hmDomain appended. cmAccountName is copied from the
	 * inherited accountName once super has run with acName@cmDomain.
	 */
	private String hmailAccountName;
	
	protected final String cmAccountName;
	protected final String currentCmDomain;
	protected final String hmailDomain;
	
	//cm网盘目录名称到hm网盘ID目录的映射
	Map<String,Long> migratedFolder = new HashMap<String,Long>();
	/**
	 * Holds the paths still waiting to be created, keyed by decoded full path such as /2/4/5. The
	 * Long values are placeholders (-100) and are never read as ids. migrateNetFolder removes each
	 * entry once its deepest level has been handled.
	 */
	Map<String,Long> needMigrateFolder = new HashMap<String,Long>();
	
    /**
     * Maps a cm folder id to the hm folder id its files go into during redo. A value of
     * Long.MIN_VALUE marks a folder whose creation failed, and that folder is skipped.
     */
    Map<Integer, Long> redoCmNetFid2hmNetFid = new HashMap<Integer, Long>();
	CMApiFuncCaller apiCaller;
	
	long earliestDeliveryHistoryTime = Long.MAX_VALUE;
	
	/**
	 * Deadline in epoch milliseconds, read from SysConfig. doMigrate refuses to start once it has
	 * passed, and null disables the check.
	 */
	private Long endExecuteTime = null;
	
	//已迁移网盘信息
	MigratedNetFileInfo migratedInfo; 
    
    private List<String> indexList = null;
    
    private static final String HMAIL_HOME = System.getProperty("HMAIL_HOME", "/home/coremail/migrate/netfile/");
    private static final Logger LOG = LoggerFactory.getLogger(NetFileMigrateWorker.class);
    
    private String tempDir = "var/migrate/tmp/";
    /**
     * Prefix for locally downloaded files in the redo path. The file id is appended directly, so
     * the value needs its own trailing separator.
     */
    private String downloadDir = null;
    
    /**
     * Every hm call goes through this service, and doMigrate calls init with hmailAccountName
     * before any folder or file call.
     */
    private HMailNetFileService hmService = null;
    
    private int migrateNetFileLimit = Integer.MAX_VALUE;
    
    public void setMigrateNetFileLimit(int migrateNetFileLimit){
    	this.migrateNetFileLimit = migrateNetFileLimit;
    }
    
    private boolean forTest = false;

    public boolean isForTest() {
        return forTest;
    }
    
    public void setForTest(boolean forTest) {
        this.forTest = forTest;
    }
    
    /**
     * Only the folder column of each index line is parsed here; files are handled later in
     * doMigrateNetFiles. Lines with fewer than four columns add no folder, and a line whose path
     * fails URL decoding is logged and skipped.
     */
    public NetFileMigrateWorker(String acName ,CMServiceProvider cmProvider, 
    		MigratedNetFileInfo migratedInfo, String cmDomain, String hmDomain, List<String> indexList)
    {
    	super(acName + "@" + cmDomain);
    	this.migratedInfo = migratedInfo;
    	this.hmailAccountName = acName+"@"+hmDomain;
       	this.currentCmDomain = cmDomain;
    	this.cmAccountName = this.accountName;
    	this.hmailDomain = hmDomain;
    	hmService = new HMailNetFileService();
    	endExecuteTime = SysConfig.getEndExecuteTime();
    	
        this.indexList = indexList;
        
        migratedFolder.put("/", -1L); // 默认加个/目录，这样顶级目录在遍历的时候不需要特殊处理
        
        // 每行第4列为URL编码的目录路径，如:
        // /2/3
        // /2/4/5
        // 收集到needMigrateFolder中待创建
        
        for (String line : this.indexList) {
        	String[] arr = line.split("\\s+");
        	if(arr.length >= 4){
        		try {
        			String folderName = URLDecoder.decode(arr[3], "utf-8");
        			LOG.info("folder:{}", URLDecoder.decode(arr[3], "utf-8"));
    				// The root is excluded because it already sits in migratedFolder with id -1.
    				if (!folderName.equals("/")) {
    					needMigrateFolder.put(folderName, -100L);
    				}

				} catch (UnsupportedEncodingException e) {
					LOG.error("{}", e);
				} catch (IllegalArgumentException e) {
					LOG.error("{}", e);
				}
            }
        }
        
        LOG.info("needMigrateFolder Size: {}", needMigrateFolder.keySet().size());
    }
    
    
    public String getHmailAccountName() {
		return hmailAccountName;
	}

	public void setHmailAccountName(String hmailAccountName) {
		this.hmailAccountName = hmailAccountName+"@"+this.hmailDomain;
	}

	public Long getEndExecuteTime() {
		return endExecuteTime;
	}

	public void setEndExecuteTime(Long endExecuteTime) {
		this.endExecuteTime = endExecuteTime;
	}


    /**
     * Best-effort: does nothing before apiCaller exists. Any failure of the user:logout call is
     * swallowed and logged only at trace level.
     */
    protected void logout() {
        try {
             if (apiCaller == null) {
                 return;
             }
             CMAbstractRequest request = new CMAbstractRequest() {
                 @Override
                 public String getFuncName() {
                     return "user:logout";
                 }
             };
             
             CMDefaultResponse response = new CMDefaultResponse();
             apiCaller.callFunc(request, response);
         } catch (Throwable th) {
             LOG.trace("logout failed: account={}", this.accountName);
         }        
    }
    @Override
    protected void doMigrate(NetFileMigrateResult result) throws Throwable {
    	LOG.info("do migrate work, {}.",cmAccountName);
    	
        // Stops before any work once the configured end time has passed; the exception message
        // carries both times for the log.
        if(endExecuteTime != null && endExecuteTime < System.currentTimeMillis()){
        	throw new RuntimeException("Netfile migrate terminate. end_execute_time=[" +
        			new Date(endExecuteTime)+"], current_time=["+new Date()+"]");
        }
        
        // A non-null migratedInfo from the constructor means this account was migrated before, so
        // the result is flagged as a remigration; otherwise a fresh record keyed by cmAccountName
        // is started.
        if (migratedInfo != null) {
        	result.setRemigrate(true);
        } else {
        	//初始化已迁移网盘信息 
        	migratedInfo = new MigratedNetFileInfo();
        	migratedInfo.setUid(cmAccountName);
        }
    	// 初始化hm网盘服务  	
    	if(this.hmService.init(hmailAccountName)){
    		doMigrateNetFolders(result);
            doMigrateNetFiles(result);
    	}else{
    		LOG.warn("[account]skip migrate accout={}, init failed",cmAccountName);
    	}
    }
    
    /**
     * The finally block persists migratedInfo even when folder creation throws, so the ids already
     * created are kept. The exception still propagates out of doMigrate, and the file pass does
     * not run.
     */
    private void doMigrateNetFolders(NetFileMigrateResult result) throws Throwable {
        try {        	
        	this.migrateNetFolder(result);
        } finally {
            MigratedNetFileLog.updateMigratedNetFileInfo(migratedInfo);
        }
    }
    
    /**
     * Builds the tree breadth-first: at level n, every pending path with at least n segments
     * contributes its nth segment, whose parent path is segments 1 to n-1, so each parent is in
     * migratedFolder before its children. Trace for /2/3 and /2/4: level 1 creates /2 once under
     * the root id -1, and the second path only bumps folderCount; level 2 creates 3 and 4 under
     * the id stored for /2. Any creation failure logs a folder NetfileErrInfo and rethrows, ending
     * the whole pass.
     */
    public void migrateNetFolder(NetFileMigrateResult result) throws Throwable{

        // Levels run from 1 to 9, so a path with more than nine segments stays in
        // needMigrateFolder, and its segments past the ninth are not created.
        int totalLevel = 10; // 默认迁移10级目录
    	
        for (int level = 1; level < totalLevel;level++) {
            // 对于搜索出的目录列表，首先过滤出当前层级，父目录已经在migratedFolder的目录列表，创建放入migratedFolder列表,并从needMigrateFolder列表中删除
            if (needMigrateFolder.isEmpty()) { // 所有目录已经遍历完，跳出
                break;
            }
            Map<String, Long> temp = new HashMap<String, Long>();
            Iterator<String> iterator = needMigrateFolder.keySet().iterator();
            while(iterator.hasNext()) { 
                String key = iterator.next(); 
                if (key.equals("/")) {
                    iterator.remove();
                    continue;
                }
                // "/2/4/5".split("/") gives an empty first element followed by 2, 4 and 5, so
                // length is the segment count plus one. A path is copied into temp while it is at
                // least this deep, and it is removed from the pending map at its own depth.
                String[] arr = key.split("/");
                if (arr.length >= level+1) {
                    temp.put(key, needMigrateFolder.get(key));
                    if (arr.length == level+1) {
                        iterator.remove();
                    }
                }
            }
            
            for (Map.Entry<String, Long> entry : temp.entrySet()) {
                String fullDir = entry.getKey();
                String[] arr = fullDir.split("/");
                
                // arr[0] is the empty string before the leading slash, so the parent path is
                // rebuilt from arr[1] to arr[level-1]; for example, level 3 of /2/4/5 gives folder
                // 5 under parent /2/4.
                String folderName = arr[level];
                String parentFolderName = null;
                if (level == 1) {
                    parentFolderName = "/";
                } else {
                    parentFolderName = "";
                    for (int i=0;i < level;i++) {
                        if (i == 0) {
                            continue;
                        }
                        parentFolderName = parentFolderName+"/"+arr[i];
                    }
                }
                
                LOG.info("account={}, hm_parent_name={}, folder_name={}, hm_parent_id={},exist={}",this.hmailAccountName, 
                        parentFolderName, folderName,migratedFolder.get(parentFolderName),migratedFolder.containsKey(folderName));
                
                String fullFolderName = null;
                if (parentFolderName.equals("/")) {
                    fullFolderName = "/"+folderName;
                } else {
                    fullFolderName = parentFolderName+"/"+folderName;
                }
                
                Long hmFolderID = null;
                // A full path already in migratedFolder was created by an earlier entry of temp at
                // this level, such as the shared /2 prefix, so it is counted rather than created
                // again.
                if (!folderName.equals("/") && !migratedFolder.containsKey(fullFolderName)) {
                    try {
                        LOG.info("account={},  hm_parent_name={}, folder_name={},hm_parent_id={}",this.hmailAccountName,
                                parentFolderName, folderName,migratedFolder.get(parentFolderName));
                        // The parent id comes from migratedFolder through the parent path; for
                        // top-level folders that is the preset root value -1.
                        hmFolderID = this.hmService.createNetFileDir(hmailAccountName, folderName, migratedFolder.get(parentFolderName));
                        LOG.info("hmFolderId:{}", hmFolderID);
                        
                        // 创建目录失败需要保存这个错误日志
                        if (hmFolderID == null || hmFolderID == -1) { 
                            LOG.warn("[folder]create hmail net folder failed, account={}, floder={}, cm_parent_id={}", 
                                   this.accountName, folderName, migratedFolder.get(parentFolderName));
                            throw new Exception("hmail folder create failed.");
                        }
                        LOG.info("[folder]create hmail net folder success, account={}, folder={}, folder_id={}", this.accountName,
                                folderName, hmFolderID);
                        
                        // The id is keyed by the full path so that deeper levels and
                        // doMigrateNetFiles can find it; migratedInfo only receives the last
                        // segment name.
                        migratedFolder.put(fullFolderName, hmFolderID);
                        LOG.info("migratedFolder size:{}, {}", migratedFolder.size(), migratedFolder);
                        migratedInfo.addFolderId(folderName, hmFolderID);
                        result.setFolderMigratedCount(result.getFolderMigratedCount() + 1);
                    } catch (Throwable ex) {
                        NetfileErrInfo errInfo = new NetfileErrInfo();
                        errInfo.setCmAccount(this.cmAccountName);
                        errInfo.setIsMigrateFolder(true);
                        netfileFailedLog.info(JSON.toJSONString(errInfo));                        
                        LOG.warn("{}", ex);
                        throw ex;
                    }
                } else {
                    hmFolderID = migratedFolder.get(folderName);
                    LOG.info("migrate root netfolder, fname={}, hm_id={}", folderName, hmFolderID);
                    result.setFolderCount(result.getFolderCount() + 1);
                }               
            }    
        }
		
    }

    
    /**
     * Reads each index line again: column 2 is the URL-encoded file name, column 3 its encoded
     * local path, column 4 the encoded target folder and column 5 a creation time in epoch
     * milliseconds. Lines with fewer than six columns are skipped. Any exception on a line is
     * logged and the loop moves on, so one bad file does not stop the account.
     */
    private void doMigrateNetFiles(NetFileMigrateResult result) throws Exception{
    	LOG.info("indexList size:{}",indexList.size());
    	for (String line : indexList) {
    		try{
	            String[] arr = line.split("\\s+");
	            
	            if(arr.length < 6){
	            	continue;
	            }
	            LOG.info("line:{}", line);
	            String fileName = URLDecoder.decode(arr[1], "utf-8");
	            String fileFullPath = tryGetEmlFilePath(URLDecoder.decode(arr[2], "utf-8"));
	            String hmFolderName = URLDecoder.decode(arr[3], "utf-8");
	            LOG.info("hmFolderName {}", hmFolderName);
	            
	            // A trailing slash is dropped so that /2/4/ matches the key /2/4 built during
	            // folder creation; the root / is left as is so it hits the preset -1 entry.
	            if (!"/".equals(hmFolderName) && hmFolderName.endsWith("/")) {
	            	hmFolderName = hmFolderName.substring(0, hmFolderName.length()-1);
	            } 
	            Long hmFolderID = migratedFolder.get(hmFolderName);
	            LOG.info("hmFolderName {}, {}",hmFolderName,hmFolderID);
	            // This value is only logged; the upload times below come from the local file
	            // instead.
	            Long createTime = Long.parseLong(arr[4]);
                LOG.info("fileName: {}, filePath: {}, hmFolderName: {}, hmFolderId: {}, createTime:{}", fileName, fileFullPath,
	                hmFolderName,hmFolderID, new Date(createTime));
	            
	            if (fileFullPath == null) {
	            	LOG.warn("[file]can not found the upload file, account={}", cmAccountName);
	            	throw new Exception("upload file not found.");
	            }
	            File tmpNetFile = new File(fileFullPath);
	            // Files over 50 MiB (52,428,800 bytes) are not uploaded; they are noted in the
	            // failure log and the loop continues with the next line.
	            if(tmpNetFile.length() > (50*1024*1024)){
	            	 LOG.info(" skip, netfile bigger than 50m, path {},  line={}",tmpNetFile.getAbsolutePath(), line);
	            	 netfileFailedLog.info(" skip, netfile bigger than 50m, path {},  line={}",tmpNetFile.getAbsolutePath(), line);
	            	continue;
	            }
                // The name is passed still URL-encoded, as it appears in the index. The two times
                // are the file's last-modified time minus 864,000,000 ms (ten days) and the
                // last-modified time itself. Only status 200 counts as success.
                int ret = this.hmService.simpleUpload(hmailAccountName, tmpNetFile, hmFolderID, arr[1],
                        tmpNetFile.lastModified() - 864000000l, tmpNetFile.lastModified());                
                if (ret != 200) {
                    LOG.warn("upload netfile falied, line={}",line);
                    netfileFailedLog.info("upload netfile falied, code {}, line={}",ret,line);
                    throw new Exception("upload failed, code="+ret+".");
                }                
                LOG.info("upload netfile success, line={}",line);
                resultLog.info("upload netfile success, line={}",line);
                
                
            } catch (Exception e) {
                LOG.warn("download/upload error, next file, cause={}",e);
            } 
            
		}
    }
    
    /**
     * Returns the absolute path of the first existing candidate. With no configured prefixes it
     * tries the path under the root; otherwise it tries each prefix in list order and returns null
     * when none exists, which makes doMigrateNetFiles reject the line.
     */
    private String tryGetEmlFilePath(String eyouPath) {
        if(RpcMigrateConfig.getEmlPrefixList().isEmpty()) {
            return checkEmlPath(eyouPath, "");
        }
        for(String prefix : RpcMigrateConfig.getEmlPrefixList()) {
            String fullPath = checkEmlPath(eyouPath, prefix);
            if(fullPath != null)
                return fullPath;
        }
        LOG.info("file not exist:{}",eyouPath);
        return null;
    }

    /**
     * Joins prefix and path with a slash, so prefix /data and path a/b give /data/a/b, and an
     * empty prefix gives /a/b. A null path yields null.
     */
    private String checkEmlPath(String eyouPath, String prefix) {
        File tmp = null;
        String emlFilePath = null;
        if (eyouPath != null) {
            emlFilePath = prefix+"/"+eyouPath;
            tmp = new File(emlFilePath);
            if (tmp.exists()) {
                return tmp.getAbsolutePath();
            }
        }
        return null;
    }
    
    
    /**
     * Asks the cm API for the files in one folder, oldest first (ordered by date, not descending).
     * It needs apiCaller to be set, and it returns null instead of throwing when the response code
     * is not OK.
     */
    private List<CMNetFolderFileInfo> listAllNetFiles(int folderID) throws Exception {
        CMNetFolderListFileInfosRequest request = new CMNetFolderListFileInfosRequest();
        request.setFid(folderID);
        request.setOrder("date");
        request.setDesc(false);
        CMNetFolderListFileInfosResponse
        response = new CMNetFolderListFileInfosResponse();
        this.apiCaller.callFunc(request, response);
        
        if(!response.isResponseOk()){
        	LOG.warn("[file]list all net files failed,account={}, code={}, folderID={}",this.accountName,response.getCode(), folderID);
            return null;
        }else{
        	return response.getFileList();
        }
    }
    
    /**
     * Works in two passes. First, each file-level failure record is retried by listing its cm
     * parent folder and re-uploading the entry whose id matches into the recorded hm parent;
     * folder records are skipped. Second, every folder in redoCmNetFid2hmNetFid is listed and all
     * its files are uploaded, with the listing size added to fileCount. A listing error only skips
     * that record or folder.
     */
    private void doReMigrateNetFiles(NetFileMigrateResult result, List<NetfileErrInfo> cmIds) {
    	for (NetfileErrInfo info : cmIds) {
            if (info.isMigrateFolder()) {
                continue;
            }
            
            List<CMNetFolderFileInfo> netFiles = null;
            try {
                netFiles = listAllNetFiles(info.getCmParentFolderId());
                for (CMNetFolderFileInfo fileInfo : netFiles) {
                   if (fileInfo.getId().equals(info.getCmMigrateId())) {
                       errRedoMigrateNetfile(fileInfo, info.getHmParentFodlerId(), true, result);
                   }
                }
            } catch (Exception ex) {
                LOG.warn("CM listAllNetFiles failed, cause={}", ex);
            }
            
        }
    	
    	for (Map.Entry<Integer, Long> entry : redoCmNetFid2hmNetFid.entrySet()) {
            long hmFolderID = entry.getValue();
            
            // 特殊处理,表示这个目录创建失败
            if (hmFolderID == Long.MIN_VALUE) {
                continue;
            }
            
    		int cmFolderID = entry.getKey();
            List<CMNetFolderFileInfo> netFiles = null;
            try {
    		    netFiles = listAllNetFiles(cmFolderID);
                if (netFiles == null || netFiles.isEmpty()) {
                    continue;
                }
                result.setFileCount(result.getFileCount() + netFiles.size());
                for (CMNetFolderFileInfo fileInfo : netFiles) {
                    errRedoMigrateNetfile(fileInfo, hmFolderID, false, result);
                }            			
            } catch (Exception ex) {
                LOG.warn("CM listAllNetFiles failed, cause={}", ex);
            }
    	}
    }
    
    /**
     * Uploads a file already downloaded to downloadDir under its cm id, using the URL-encoded cm
     * name and its creation date for both times. Success appends a redo-success JSON record and
     * bumps the migrated count. Any failure writes a file NetfileErrInfo with both parent ids, the
     * shape doReMigrateNetFiles reads back. The local copy is deleted in finally either way, so a
     * retry needs a fresh download.
     */
    private void errRedoMigrateNetfile(CMNetFolderFileInfo fileInfo, Long hmFolderID, boolean isRedo, NetFileMigrateResult result) {
    	File tmpNetFile = null;
        try {
            String filename = downloadDir+fileInfo.getId();
            tmpNetFile = new File(filename);
            if (!tmpNetFile.exists()) {
                LOG.warn("[file]can not found the upload file, account={}, path={}", cmAccountName, tmpNetFile.getAbsolutePath());
                throw new Exception("upload file not found.");
            }
            
            int ret = this.hmService.simpleUpload(hmailAccountName, tmpNetFile, hmFolderID, URLEncoder.encode(fileInfo.getName(), "UTF-8"),
                    fileInfo.getCreationDate(), fileInfo.getCreationDate());         
            if (ret != 200) {
            	throw new Exception("upload failed, ret="+ret);
            }
            NetfileMigrationRedoSuccessInfo redoSuccInfo = new NetfileMigrationRedoSuccessInfo();
            redoSuccInfo.setCmAccount(this.cmAccountName);
            redoSuccInfo.setCmFileId(Integer.parseInt(fileInfo.getId()));
            redoSuccInfo.setCmFolderId(fileInfo.getFid());
            redoSuccInfo.setHmFolderId(hmFolderID);
            errRedoSuccessLog.info(JSON.toJSONString(redoSuccInfo));
            result.setFileMigragtedCount(result.getFileMigragtedCount() + 1);
        } catch (Exception e) {
            NetfileErrInfo errInfo = new NetfileErrInfo();
            errInfo.setCmAccount(this.cmAccountName);
            errInfo.setIsMigrateFolder(false);
            errInfo.setCmMigrateId(fileInfo.getId());
            try {
                errInfo.setCmMigrateName(URLEncoder.encode(fileInfo.getName(), "utf-8"));
            } catch (UnsupportedEncodingException ex) {
            }
            errInfo.setCmParentFolderId(fileInfo.getFid());
            errInfo.setHmParentFodlerId(hmFolderID);
            netfileFailedLog.info(JSON.toJSONString(errInfo));
            
            LOG.warn("download/upload error, next file, cause={}",e);
        } finally {
            if (tmpNetFile != null && tmpNetFile.exists()) {
               tmpNetFile.delete();
            }
        }
    }

    
    
    /**
     * Standalone trace of the level-splitting loop from migrateNetFolder over sample paths; it
     * prints each folder and its parent path without calling any service. For example, level 1
     * prints 1 with parent /, and level 3 prints 5 with parent /2/4.
     */
    public static void main(String[] args) throws Throwable {

    	Map<String,Long> indexList = new HashMap<String,Long>();
    	indexList.put("/", -1L);       
    	indexList.put("/1", -1L);       
    	indexList.put("/2/3", -1L); 
    	indexList.put("/2/4", -1L);       
    	indexList.put("/2/4/5", -1L);
    	indexList.put("/我的/中国/心", -1L);
        
        int totalLevel = 10;
        for (int level = 1; level < totalLevel;level++) {
            System.out.println("level==========="+level);
            // 对于搜索出的目录列表，首先过滤出当前层级，父目录已经在migratedFolder的目录列表，创建放入migratedFolder列表,并从needMigrateFolder列表中删除
            if (indexList.isEmpty()) { // 所有目录已经遍历完，跳出
                break;
            }
            
            Map<String, Long> temp = new HashMap<String, Long>();
            Iterator<String> iterator = indexList.keySet().iterator();
            while(iterator.hasNext()) { 
                String key = iterator.next(); 
                if (key.equals("/")) {
                    iterator.remove();
                    continue;
                }
                String[] arr = key.split("/");
                if (arr.length >= level+1) {
                    temp.put(key, indexList.get(key));
                    if (arr.length == level+1) {
                        iterator.remove();
                    }
                }
            }
            
            
            for (Map.Entry<String, Long> entry : temp.entrySet()) {
                String fullDir = entry.getKey();
                String[] arr = fullDir.split("/");
                String folderName = arr[level];
                String parentFolderName = null;
                if (level == 1) {
                    parentFolderName = "/";
                } else {
                    parentFolderName = "";
                    for (int i=0;i < level;i++) {
                        if (i == 0) {
                            continue;
                        }
                        parentFolderName = parentFolderName+"/"+arr[i];
                    }
                }
                System.out.println("folderName:"+folderName+", parentName: "+parentFolderName);
            }    
        }
    }
    
}
