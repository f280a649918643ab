/*
 * Copies one cm account's net folders and files into an hmail account. doMigrate first checks the
 * configured end time. It then logs in on the cm side through a mock servlet request to get a sid
 * for CMApiFuncCaller and initialises hmService. Next it walks the cm folder tree depth first,
 * creating hmail folders and recording each cm-to-hmail folder id in cmNetFid2hmNetFid and
 * migratedInfo. It then lists the files of every mapped folder in ascending date order, downloads
 * each into a per-account directory, uploads it through hmService and deletes the local copy;
 * migratedInfo keeps the newest uploaded creation time and the file ids sharing it, so a later run
 * can skip that work. Each failed folder or file is written as a JSON NetfileErrInfo line to
 * netfileFailedLog, and doErrReMigrate replays such records, folders before files, so login, then
 * folders, then files is the order every entry point keeps.
 */
package com.netease.hmail.server.migrate.netfs.remote;

import cn.coremail.wmsvr.ExecutionContext;

import com.alibaba.fastjson.JSON;
import com.netease.hmail.server.migrate.AbstractNetFileWorker;
import com.netease.hmail.server.migrate.NetFileMigrateResult;
import com.netease.hmail.server.migrate.SysConfig;
import com.netease.hmail.server.migrate.cm.CMAbstractRequest;
import com.netease.hmail.server.migrate.cm.CMApiFuncCaller;
import com.netease.hmail.server.migrate.cm.CMDefaultResponse;
import com.netease.hmail.server.migrate.cm.CMGetAllNetFoldersRequest;
import com.netease.hmail.server.migrate.cm.CMGetAllNetFoldersResponse;
import com.netease.hmail.server.migrate.cm.CMNetFolderListFileInfosRequest;
import com.netease.hmail.server.migrate.cm.CMNetFolderListFileInfosResponse;
import com.netease.hmail.server.migrate.cm.CMNetfolderGetFileDataRequest;
import com.netease.hmail.server.migrate.cm.CMServiceProvider;
import com.netease.hmail.server.migrate.cm.CMUserLoginRequest;
import com.netease.hmail.server.migrate.cm.data.CMNetFolderFileInfo;
import com.netease.hmail.server.migrate.cm.data.CMNetFolderInfo;
import com.tebie.cmapp.wmsvr.WmsvrFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * One instance handles one account: the constructor fixes the cm and hmail addresses, and the
 * migrate or remigrate entry point then uses the folder map and record filled in along the way.
 */
public class NetFileMigrateWorker extends AbstractNetFileWorker {

    /**
     * Full hmail address used for every hmService call; the constructor sets it to acName plus "@"
     * plus hmDomain, and loginWithoutAuth falls back to accountName if it is null or blank.
     */
    private String hmailAccountName;


    /**
     * Same value as the inherited accountName, which the base constructor received as acName plus
     * "@" plus cmDomain; the download directory is built from the part before the '@'.
     */
    protected final String cmAccountName;
    protected final String currentCmDomain;
    protected final String hmailDomain;

    /** 从cm到hmail 的 folderID 映射关系 */
    Map<Integer, Long> cmNetFid2hmNetFid = new HashMap<Integer, Long>();
    /**
     * Holds only the folders recreated by errRedoMigrateNetFolder during doErrReMigrate;
     * doReMigrateNetFiles then uploads every file of each of these folders into its new hmail
     * folder.
     */
    Map<Integer, Long> redoCmNetFid2hmNetFid = new HashMap<Integer, Long>();
    /** Folder ids of the saved record as they were before this run. */
    private Map<Integer, Long> savedCmNetFolderIds = new HashMap<Integer, Long>();

    // 登录后的sid
    CMApiFuncCaller apiCaller;

    // 服务器
    final CMServiceProvider cmProvider;

    long earliestDeliveryHistoryTime = Long.MAX_VALUE;
    // 网盘最晚的支持导入时间。
    private Long endExecuteTime = null;

    /**
     * Null when no earlier record exists; doMigrate and doErrReMigrate then create a fresh one. It
     * carries the folder ids, the newest migrated creation time (endTime) and the file ids at that
     * time, and is saved through MigratedNetFileLog.updateMigratedNetFileInfo.
     */
    MigratedNetFileInfo migratedInfo;

    /**
     * Base directory for downloads, read once from the HMAIL_HOME system property; it must end
     * with a separator because tempDir is appended to it directly.
     */
    private static final String HMAIL_HOME = System.getProperty("HMAIL_HOME", "/home/coremail/migrate/netfile/");
    private static final Logger LOG = LoggerFactory.getLogger(NetFileMigrateWorker.class);
    /**
     * Relative path appended to HMAIL_HOME; the account's local part and "/" follow it to form
     * downloadDir.
     */
    private String tempDir = "var/migrate/tmp/";              //下载的/邮件上传的附件临时存放路径
    private String downloadDir = null;                  //下载的/上传的网盘文件存放路径

    private HMailNetFileService hmService = null;

    /**
     * Upper bound on result.getFileMigragtedCount() checked before each file in doMigrateNetFiles;
     * once reached, each remaining folder is still listed but its loop breaks at the first file.
     */
    private int migrateNetFileLimit = Integer.MAX_VALUE;

    public void setMigrateNetFileLimit(int migrateNetFileLimit) {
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
     * The folder ids of an existing record are taken over before the null check on cmProvider, so
     * a null provider throws NullPointerException even though the map was already filled.
     * endExecuteTime comes from SysConfig and can be replaced through its setter before migration
     * starts.
     */
    public NetFileMigrateWorker(String acName, CMServiceProvider cmProvider, MigratedNetFileInfo migratedInfo, String cmDomain, String hmDomain) {
        super(acName + "@" + cmDomain);
        
        this.migratedInfo = migratedInfo;
        if (migratedInfo != null && migratedInfo.getFolderIds() != null) {
            this.cmNetFid2hmNetFid = migratedInfo.getFolderIds();
            this.savedCmNetFolderIds = new HashMap<Integer, Long>(migratedInfo.getFolderIds());
        }
        // 所有的网盘功能都不可用
        if (cmProvider == null) {
            LOG.error("cmProvider is null.");
            throw new NullPointerException("cmProvider is null");
        }
        this.cmProvider = cmProvider;
        this.hmailAccountName = acName + "@" + hmDomain;
        this.currentCmDomain = cmDomain;
        this.cmAccountName = this.accountName;
        this.hmailDomain = hmDomain;

        this.hmService = new HMailNetFileService();
        this.endExecuteTime = SysConfig.getEndExecuteTime();
    }

    public String getHmailAccountName() {
        return hmailAccountName;
    }

    /**
     * Takes a bare name and appends the hmail domain, so passing "u" stores "u@" plus hmailDomain;
     * passing a full address would give two '@' signs.
     */
    public void setHmailAccountName(String hmailAccountName) {
        this.hmailAccountName = hmailAccountName + "@" + this.hmailDomain;
    }

    public Long getEndExecuteTime() {
        return endExecuteTime;
    }

    public void setEndExecuteTime(Long endExecuteTime) {
        this.endExecuteTime = endExecuteTime;
    }

    /**
     * Tries the login up to four times: count rises only when an exception is thrown and the
     * fourth failure rethrows it. A null return is logged and not retried, leaving apiCaller null.
     */
    protected void loginWithoutAuth() throws Exception {
        // 登录，异常时最多重试3次
        int count = 0;
        while (true) {
            try {
                this.apiCaller = doCoremailLogin(this.cmAccountName);
                if (this.apiCaller == null) {
                    LOG.debug("do coremail login failed, {}", this.cmAccountName);
                }
            } catch (Exception e) {
                LOG.warn("login coremail failed", e);
                if (++count > 3) {
                    // 3次之后依然失败
                    throw e;
                }
                continue;
            }
            break;
        }
        if (this.hmailAccountName == null || this.hmailAccountName.trim().isEmpty()) {
            // 未指定accountName
            this.hmailAccountName = this.accountName;
        }
    }

    /**
     * Builds a mock request carrying uid, calls the login function with an authenticatedUid
     * property, and requires result code S_OK (case ignored), otherwise an IOException with the
     * code is thrown. The sid from the result map is wrapped with cmProvider in a new
     * CMApiFuncCaller. The context is released in finally on every path.
     */
    private CMApiFuncCaller doCoremailLogin(String cmUid) throws Exception, IOException {
        final MockHttpServletRequest request = new MockHttpServletRequest();
        try {
            request.setParameter("uid", cmUid);
            // 登录coremail
            CMUserLoginRequest login = new CMUserLoginRequest();
            login.setPassword("fake pwd");
            login.setForceIPCheck(false);
            login.setForceCookieCheck(false);
            login.setReturnMainURL(false);
            HashMap<String, Object> properties = new HashMap<String, Object>();
            properties.put("authenticatedUid", cmUid);
            // initContext must run before WmsvrFactory.getCurrentContext so the next line has a
            // context to read.
            this.cmProvider.initContext(null, null, request, null);
            ExecutionContext context = WmsvrFactory.getCurrentContext();
            context.callFunc(login.getFuncName(), login.toApiParam(), properties);
            String code = context.getResultCode();
            LOG.debug("login code: {}", code);
            if (!"S_OK".equalsIgnoreCase(code)) {
                throw new IOException(code);
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> varMap = (Map<String, Object>) context.getResultVar();
            String sid = (String) varMap.get("sid");
            LOG.debug("login varMap: {},sid {}", varMap, sid);
            return new CMApiFuncCaller(sid, this.cmProvider);
        } finally {
            CMServiceProvider.releaseContext();
        }
    }

    /**
     * Does nothing if no login succeeded; the anonymous request only supplies the function name
     * "user:logout", and any Throwable is swallowed and logged at trace level.
     */
    protected void logout() {
        try {
            if (this.apiCaller == null) {
                return;
            }
            // 登出
            CMAbstractRequest request = new CMAbstractRequest() {
                @Override
                public String getFuncName() {
                    return "user:logout";
                }
            };
            CMDefaultResponse response = new CMDefaultResponse();
            this.apiCaller.callFunc(request, response);
        } catch (Throwable th) {
            LOG.trace("logout failed: account={}", this.accountName);
        }
    }

    @Override
    protected void doMigrate(NetFileMigrateResult result) throws Throwable {
        LOG.info("do migrate work, {}.", this.cmAccountName);

        // 超过迁移结束时间则终止
        if (endExecuteTime != null && endExecuteTime < System.currentTimeMillis()) {
            throw new RuntimeException("Netfile migrate terminate. end_execute_time=[" + new Date(endExecuteTime) + "], current_time=[" + new Date() + "]");
        }

        // 登录coremail
        loginWithoutAuth();

        // An existing record marks the result as a remigration; otherwise a new record keyed by
        // the cm account is created, so later steps can assume migratedInfo is non-null.
        if (this.migratedInfo != null) {
            // 已经迁移过，标记为重新迁移
            result.setRemigrate(true);
        } else {
            this.migratedInfo = new MigratedNetFileInfo();
            this.migratedInfo.setUid(this.cmAccountName);
        }

        if (this.hmService.init(this.hmailAccountName) == false) {
            LOG.warn("[account]skip migrate accout={}, init failed", this.cmAccountName);
            return;
        }
        
        // migrate netfiles/folders
        doMigrateNetFolders(result);
        // Example: with the default HMAIL_HOME and cm account "user@x" this is
        // "/home/coremail/migrate/netfile/var/migrate/tmp/user/". The account must contain '@' or
        // substring throws. Missing parents are created too.
        this.downloadDir = HMAIL_HOME + this.tempDir + this.cmAccountName.substring(0, this.cmAccountName.indexOf("@")) + "/";
        // The directory and any missing parents are created after the folder pass, so a folder
        // failure that escapes doMigrateNetFolders leaves no directory behind.
        File dir = new File(this.downloadDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        doMigrateNetFiles(result);
        //删除临时下载目录
        if (this.downloadDir != null && dir.exists()) {
            dir.delete();
        }
    }

    /**
     * 迁移网盘文件夹
     * @param result
     * @throws Throwable
     */
    private void doMigrateNetFolders(NetFileMigrateResult result) throws Throwable {
        // Seeds cm root folder 0 with hmail id -1, so the root takes the already-mapped branch in
        // migrateNetFolder and passes -1 as the hmail parent of its direct children. The entry
        // also keeps the map non-empty for the file pass.
        this.cmNetFid2hmNetFid.put(0, -1L);

        try {
            // The root is called with a null parent; this is only valid because key 0 is already
            // mapped, so the create branch that reads cmParentInfo is never reached for it.
            migrateNetFolder(0, null, null, result);
        } finally {
            // 先保存文件夹的迁移记录
            MigratedNetFileLog.updateMigratedNetFileInfo(this.migratedInfo);
        }
    }

    /**
     * One call to the folder-list function per folder, asking for the folder itself with its
     * children. If the folder is unmapped, an hmail folder is created under hmParentId; otherwise
     * the stored id is reused. Recursion then continues into each child with that id as parent.
     */
    private void migrateNetFolder(int cmFolderID, CMNetFolderInfo cmParentInfo, Long hmParentId, NetFileMigrateResult result) throws Throwable {
        CMGetAllNetFoldersRequest request = new CMGetAllNetFoldersRequest();
        // For -1 no fid is set, so the request goes out without a folder id; -1 also never enters
        // the create branch.
        if (cmFolderID != -1) {
            request.setFid(cmFolderID);
        }
        request.setStats(true);
        CMGetAllNetFoldersResponse response = new CMGetAllNetFoldersResponse();

        this.apiCaller.callFunc(request, response);

        CMNetFolderInfo folderInfo = response.getFolderInfo();
        Long hmFolderID = null;

        // 只创建尚未迁移的文件夹
        if (cmFolderID != -1 && !this.cmNetFid2hmNetFid.containsKey(cmFolderID)) {
            try {
                // 创建当前文件夹
                LOG.trace("account={}, folder_name={}, hm_parent_id={}", this.hmailAccountName, folderInfo.getName(), hmParentId);
                hmFolderID = this.hmService.createNetFileDir(this.hmailAccountName, folderInfo.getName(), hmParentId);
                // Both null and -1 count as a failed create; the thrown exception is caught just
                // below, logged as a folder record, and rethrown so this folder's subtree is
                // skipped.
                if (hmFolderID == null || hmFolderID == -1L) {
                    LOG.warn("[folder]create hmail net folder failed, account={}, floder={}, cm_parent_id={}", this.cmAccountName, folderInfo.getName(), cmParentInfo.getId());
                    throw new Exception("hmail folder create failed.");
                }

                // 需要记录cm的网盘与hmail的网盘id的关系
                this.cmNetFid2hmNetFid.put(cmFolderID, hmFolderID);
                // The map and the persistent record are updated together so a later run sees this
                // folder as migrated and does not create it twice.
                this.migratedInfo.addFolderId(cmFolderID, hmFolderID);
                result.setFolderMigratedCount(result.getFolderMigratedCount() + 1);
            } catch (Throwable ex) {
                NetfileErrInfo errInfo = new NetfileErrInfo();
                errInfo.setCmAccount(this.cmAccountName);
                errInfo.setIsMigrateFolder(true);
                errInfo.setCmMigrateId(Integer.toString(folderInfo.getId()));
                // The name is URL-encoded as UTF-8 so the JSON line survives any characters;
                // doReMigrateNetFolders decodes it with the same charset.
                errInfo.setCmMigrateName(URLEncoder.encode(folderInfo.getName(), "utf-8"));
                errInfo.setCmParentFolderId(cmParentInfo.getId());
                errInfo.setHmParentFodlerId(hmParentId);
                this.netfileFailedLog.info(JSON.toJSONString(errInfo));
                LOG.warn("{}", ex);
                throw ex;
            }
        } else {
            // 根目录或已迁移过的文件夹
            hmFolderID = this.cmNetFid2hmNetFid.get(cmFolderID);
            // A missing id here can only happen for -1, which was never stored; it is then mapped
            // to 0 so children get a non-null parent.
            if (hmFolderID == null) {
                hmFolderID = 0L;
                this.cmNetFid2hmNetFid.put(cmFolderID, hmFolderID);
            }
            LOG.trace("migrate root netfolder, cm_id={}, hm_id={}", cmFolderID, hmFolderID);
            result.setFolderCount(result.getFolderCount() + 1);
        }

        List<CMNetFolderInfo> childFolders = folderInfo.getChildren();
        if (childFolders != null && !childFolders.isEmpty()) {
            for (CMNetFolderInfo child : childFolders) {
                LOG.debug("migrate net folder, name={}, id={}, cm_parent_id={}, hm_parnet_id={}", child.getName(), child.getId(), folderInfo.getId(), hmFolderID);
                // Each child is counted here before its own call, whether it is created, reused or
                // fails.
                result.setFolderCount(result.getFolderCount() + 1);
                // A failing child has already written its error record, so only Exception is
                // caught and its siblings still run; an Error that is not an Exception propagates
                // up.
                try {
                    migrateNetFolder(child.getId(), folderInfo, hmFolderID, result);
                } catch (Exception ex) {
                    // 失败已记录，继续下一个子文件夹
                }
            }
        }
    }

    /**
     * 迁移网盘的文件
     * @param result
     * @throws Exception
     */
    private void doMigrateNetFiles(NetFileMigrateResult result) throws Exception {

        // Snapshot of the record's endTime taken once, so uploads in this run that raise endTime
        // do not cause other files in the same run to be skipped.
        long filterReceivedTime = Long.MIN_VALUE;
        if (this.migratedInfo != null) {
            filterReceivedTime = this.migratedInfo.getEndTime();
        } else {
            this.migratedInfo = new MigratedNetFileInfo();
            this.migratedInfo.setUid(this.cmAccountName);
        }

        // 迁移文件
        if (this.cmNetFid2hmNetFid.isEmpty()) {
            LOG.warn("cm net folder id to hm net folder id is empty, account={}", this.cmAccountName);
            throw new Exception("no fid mapping info.");
        }
        // Covers folders from earlier runs as well as new ones; HashMap iteration order is
        // unspecified, so folders are not processed in tree order.
        for (Map.Entry<Integer, Long> entry : this.cmNetFid2hmNetFid.entrySet()) {
            long hmFolderID = entry.getValue();
            if (hmFolderID == Long.MIN_VALUE) {
                continue;
            }
            int cmFolderID = entry.getKey();

            try {
                LOG.trace("list cm net files, folder_id={}", cmFolderID);
                List<CMNetFolderFileInfo> netFiles = listAllNetFiles(cmFolderID);
                if (netFiles == null || netFiles.isEmpty()) {
                    LOG.trace("no netfiles in folder={}", cmFolderID);
                    continue;
                }
                // fileCount includes every listed file, including those later skipped as already
                // migrated or cut off by the limit.
                result.setFileCount(result.getFileCount()+netFiles.size());
                LOG.trace("net file numbers={}", netFiles.size());
                for (CMNetFolderFileInfo fileInfo : netFiles) {
                    // testaccount's limit on the files uploaded in one run
                    if (result.getFileMigragtedCount() >= this.migrateNetFileLimit) {
                        break;
                    }
                    File tmpNetFile = null;
                    try {
                        // 跳过已经导入过的
                        if (this.savedCmNetFolderIds.containsKey(cmFolderID) && filterReceivedTime > fileInfo.getCreationDate()) {
                            continue;
                        } else if (filterReceivedTime == fileInfo.getCreationDate() && this.migratedInfo.containsFile(fileInfo.getId())) {
                            // 时间相等
                            continue;
                        }
                  
                        // download cm net file
                        downloadCMNetFile(fileInfo);
                        // This path must match the one written by downloadCMNetFile: downloadDir
                        // followed by the cm file id.
                        String filename = this.downloadDir + fileInfo.getId();
                        tmpNetFile = new File(filename);
                        LOG.debug("filepath:{}", tmpNetFile.getAbsolutePath());
                        // upload to hmail
                        if (!tmpNetFile.exists()) {
                            LOG.warn("[file]can not found the upload file, account={}, path={}", this.cmAccountName, tmpNetFile.getAbsolutePath());
                            throw new Exception("upload file not found.");
                        }
                        LOG.debug("simpleUpload {}, {}, {}, {}", this.hmailAccountName, filename, hmFolderID, fileInfo.getName());
                        // The name is URL-encoded as UTF-8 and the cm creation date is passed for
                        // both time arguments; only a return of 200 counts as success.
                        int ret = this.hmService.simpleUpload(this.hmailAccountName, tmpNetFile, hmFolderID, URLEncoder.encode(fileInfo.getName(), "UTF-8"), fileInfo.getCreationDate(), fileInfo.getCreationDate());
                        if (ret != 200) {
                            LOG.warn("upload netfile falied, ret={}", ret);
                            throw new Exception("upload failed, code=" + ret + ".");
                        }
                        // 迁移成功后记录
                        if (fileInfo.getCreationDate() > this.migratedInfo.getEndTime()) {
                            // 新发现了一个更大的时间
                            this.migratedInfo.clearFileIds();
                            this.migratedInfo.setEndTime(fileInfo.getCreationDate());
                            this.migratedInfo.addFileId(fileInfo.getId());
                        } else if (fileInfo.getCreationDate() == this.migratedInfo.getEndTime()) {
                            // 添加到等于当前时间的fileIds里
                            this.migratedInfo.addFileId(fileInfo.getId());
                        }
                        result.setFileMigragtedCount(result.getFileMigragtedCount() + 1);
                    } catch (Exception e) {
                        // A failed file is recorded and the loop moves on; it is not counted as
                        // migrated, and its temporary file is removed in finally.
                        NetfileErrInfo errInfo = new NetfileErrInfo();
                        errInfo.setCmAccount(this.cmAccountName);
                        errInfo.setIsMigrateFolder(false);
                        errInfo.setCmMigrateId(fileInfo.getId());
                        errInfo.setCmMigrateName(URLEncoder.encode(fileInfo.getName(), "utf-8"));
                        errInfo.setCmParentFolderId(cmFolderID);
                        errInfo.setHmParentFodlerId(hmFolderID);
                        this.netfileFailedLog.info(JSON.toJSONString(errInfo));
                        LOG.warn("download/upload error, next file, cause={}", e.getMessage());
                    } finally {
                        if (tmpNetFile != null && tmpNetFile.exists()) {
                            tmpNetFile.delete();
                        }
                    }
                }
            } catch (Exception ex) {
                // Listing or other errors outside the per-file catch skip the rest of this folder
                // only; listAllNetFiles itself returns null on a bad response, which is handled
                // above as an empty folder.
                LOG.error("list dir error, next dir. folder_id={}", cmFolderID, ex);
            } finally {
                // 更新迁移记录
                if (this.migratedInfo.getEndTime() > 0) {
                    MigratedNetFileLog.updateMigratedNetFileInfo(this.migratedInfo);
                }
            }
        }
    }

    
    /**
     * Asks for the folder's files sorted by date ascending, which the endTime bookkeeping in
     * doMigrateNetFiles relies on. A non-OK response is logged and gives null instead of an
     * exception.
     */
    private List<CMNetFolderFileInfo> listAllNetFiles(int folderID) throws Exception {
        CMNetFolderListFileInfosRequest request = new CMNetFolderListFileInfosRequest();
        request.setFid(folderID);
        request.setOrder("date");
        request.setDesc(false);
        CMNetFolderListFileInfosResponse response = new CMNetFolderListFileInfosResponse();

        this.apiCaller.callFunc(request, response);
        if (!response.isResponseOk()) {
            LOG.warn("[file]list all net files failed,account={}, code={}, folderID={}", this.cmAccountName, response.getCode(), folderID);
            return null;
        }
        return response.getFileList();
    }

    /**
     *下载cm网盘的文件
     * @param fileInfo
     */
    private void downloadCMNetFile(CMNetFolderFileInfo fileInfo) throws Exception {
        LOG.info("file info, name={}, id={}, folder={}", fileInfo.getName(), fileInfo.getId(), fileInfo.getFid());
        CMNetfolderGetFileDataRequest request = new CMNetfolderGetFileDataRequest();
        request.setMid(fileInfo.getId());
        request.setMode("download");

        MockHttpServletRequest mRequest = new MockHttpServletRequest();
        Map params = (Map) request.toApiParam();
        mRequest.setParameters(params);

        MockHttpServletResponse mResponse = new MockHttpServletResponse();
        try {
            this.cmProvider.initContext(this.apiCaller.getSid(), null, mRequest, mResponse);
            ExecutionContext context = WmsvrFactory.getCurrentContext();

            // Parameters are already in the mock request, so none are passed to callFunc here.
            context.callFunc(request.getFuncName(), null);

            if (!context.isResultOK()) {
                mResponse = null;
                LOG.warn("[file] download cm net file failed, account={}, filename={}, fid={}", this.cmAccountName, fileInfo.getName(), fileInfo.getId());
                throw new IOException("readFileData failed: code=" + context.getResultCode());
            }
        } finally {
            // Released before the bytes are read; the body was already captured in mResponse,
            // which is only set to null on the path that throws.
            CMServiceProvider.releaseContext();
        }
        byte buff[] = mResponse.getContentAsByteArray();

        String filename = this.downloadDir + fileInfo.getId();
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(new File(filename)));
            bos.write(buff);
            bos.flush();
        } catch (Exception e) {
            LOG.warn("[file]save net file failed, account={},  path={}", this.cmAccountName, filename);
            throw e;
        } finally {
            // Close errors are ignored; a write failure was already logged and rethrown by the
            // catch above.
            if (bos != null) {
                try {
                    bos.flush();
                    bos.close();
                } catch (Exception ex) {
                }
            }
        }
    }


    /**
     * Replays records taken from netfileFailedLog. It logs in and sets the download directory as
     * doMigrate does. Folders run first, so redoCmNetFid2hmNetFid holds the recreated ones before
     * the file pass.
     */
    public void doErrReMigrate(NetFileMigrateResult result, List<NetfileErrInfo> cmIds) throws Exception {

        if (this.endExecuteTime != null && this.endExecuteTime < System.currentTimeMillis()) {
            throw new RuntimeException("Netfile remigrate terminate. end_execute_time=[" + new Date(this.endExecuteTime) + "], current_time=[" + new Date() + "]");
        }

        loginWithoutAuth();
        // Same fallback as doMigrate, but without marking the result as a remigration.
        if (this.migratedInfo == null) {
            this.migratedInfo = new MigratedNetFileInfo();
            this.migratedInfo.setUid(this.cmAccountName);
        }
        this.downloadDir = HMAIL_HOME + this.tempDir + this.cmAccountName.substring(0, this.cmAccountName.indexOf("@")) + "/";
        // Unlike doMigrate, the directory is created before hmService.init and is not removed at
        // the end.
        new File(this.downloadDir).mkdirs();
        if (this.hmService.init(this.hmailAccountName) == false) {
            LOG.warn("[account]skip remigrate accout={}, init failed", this.cmAccountName);
            return;
        } else {
            doReMigrateNetFolders(result, cmIds);
            doReMigrateNetFiles(result, cmIds);
        }
    }

    /**
     * Takes only folder records and retries each with its decoded name and the recorded cm and
     * hmail parent ids; the record is saved after every attempt, successful or not.
     */
    private void doReMigrateNetFolders(NetFileMigrateResult result, List<NetfileErrInfo> cmIds) {
        for(NetfileErrInfo info : cmIds) {
            if (!info.isMigrateFolder()) {
               continue;
            }
            try {
                errRedoMigrateNetFolder(Integer.parseInt(info.getCmMigrateId()), URLDecoder.decode(info.getCmMigrateName(), "utf-8"), info.getCmParentFolderId(), info.getHmParentFodlerId(), result);
            } catch (Exception ex) {
                LOG.warn("redo migrate netfolder failed, cause={}", ex);
            } finally {
                MigratedNetFileLog.updateMigratedNetFileInfo(this.migratedInfo);
            }
        }
    }

    /**
     * Always creates a new hmail folder under hmParentFolderID without checking the existing
     * mapping, then stores it in both maps and the record and writes a success line. Every child
     * is then recreated under the new folder the same way. On failure a new error record is
     * written, using the fetched name or else the passed one, and the subtree is skipped.
     */
    private void errRedoMigrateNetFolder(Integer cmFolderID, String cmFolderName, Integer cmParentFolderID, Long hmParentFolderID, NetFileMigrateResult result) {
        Long hmFolderID = null;
        CMNetFolderInfo folderInfo = null;
        try{
            CMGetAllNetFoldersRequest request = new CMGetAllNetFoldersRequest();
            if (cmFolderID.intValue() != -1) {
                request.setFid(cmFolderID);
            }
            request.setStats(true);
            CMGetAllNetFoldersResponse response = new CMGetAllNetFoldersResponse();

            this.apiCaller.callFunc(request, response);

            folderInfo = response.getFolderInfo();
            // Counted once the cm folder is fetched, before the hmail create is attempted.
            result.setFolderCount(result.getFolderCount() + 1);
            hmFolderID = this.hmService.createNetFileDir(this.hmailAccountName, folderInfo.getName(), hmParentFolderID);
            if (hmFolderID == null || hmFolderID == -1L) {
                throw new Exception("create hmail net folder failed.");
            }
            

            // 需要记录cm的网盘与hmail的网盘id的关系
            this.redoCmNetFid2hmNetFid.put(cmFolderID, hmFolderID);
            this.cmNetFid2hmNetFid.put(cmFolderID, hmFolderID);
            this.migratedInfo.addFolderId(cmFolderID, hmFolderID);
            NetfileMigrationRedoSuccessInfo redoInfo = new NetfileMigrationRedoSuccessInfo();
            redoInfo.setCmAccount(this.cmAccountName);
            redoInfo.setCmFolderId(cmFolderID);
            redoInfo.setHmFolderId(hmFolderID);
            this.errRedoSuccessLog.info(JSON.toJSONString(redoInfo));
            result.setFolderMigratedCount(result.getFolderMigratedCount() + 1);
        } catch(Exception ex) {
            NetfileErrInfo errInfo = new NetfileErrInfo();
            errInfo.setCmAccount(this.cmAccountName);
            errInfo.setIsMigrateFolder(true);
            errInfo.setCmMigrateId(Integer.toString(cmFolderID));
            try {
                errInfo.setCmMigrateName(URLEncoder.encode(folderInfo != null ? folderInfo.getName() : cmFolderName, "utf-8"));
            } catch (UnsupportedEncodingException e) {
            }
            errInfo.setCmParentFolderId(cmParentFolderID);
            errInfo.setHmParentFodlerId(hmParentFolderID);
            this.netfileFailedLog.info(JSON.toJSONString(errInfo));
            return;
        }

        List<CMNetFolderInfo> childFolders = folderInfo.getChildren();
        if (childFolders != null && !childFolders.isEmpty()) {
            for (CMNetFolderInfo child : childFolders) {
                errRedoMigrateNetFolder(child.getId(), child.getName(), folderInfo.getId(), hmFolderID, result);
            }
        }
    }

    /**
     * First pass: for each file record, lists the recorded cm parent folder and retries the file
     * whose id matches, uploading to the recorded hmail parent. Second pass: uploads every file of
     * each folder recreated in doReMigrateNetFolders into its new hmail folder.
     */
    private void doReMigrateNetFiles(NetFileMigrateResult result, List<NetfileErrInfo> cmIds) {
        for(NetfileErrInfo info : cmIds) {
            if (info.isMigrateFolder()) {
                continue;
            }
            try {
                List<CMNetFolderFileInfo> netFiles = listAllNetFiles(info.getCmParentFolderId());
                for (CMNetFolderFileInfo fileInfo : netFiles) {
                    // Ids are compared as strings, matching how cmMigrateId was stored from
                    // fileInfo.getId().
                    if (fileInfo.getId().equals(info.getCmMigrateId())) {
                        errRedoMigrateNetfile(fileInfo, info.getHmParentFodlerId(), true, result); 
                    }
                }
            } catch (Exception ex) {
                LOG.warn("CM listAllNetFiles failed, cause={}", ex);
            }
        }

        for (Map.Entry<Integer, Long> entry : this.redoCmNetFid2hmNetFid.entrySet()) {
            long hmFolderID = entry.getValue();
            if (hmFolderID == Long.MIN_VALUE) {
                continue;
            }
            int cmFolderID = entry.getKey();
            try {
                List<CMNetFolderFileInfo> netFiles = listAllNetFiles(cmFolderID);
                if (netFiles == null || netFiles.isEmpty()) {
                    continue;
                }
                // Only this second pass adds to fileCount; retried single files from the first
                // pass are not counted as listed.
                result.setFileCount(result.getFileCount()+netFiles.size());
                for (CMNetFolderFileInfo fileInfo : netFiles) {
                   errRedoMigrateNetfile(fileInfo, hmFolderID, false, result);
                }
            } catch (Exception ex) {
                LOG.warn("CM listAllNetFiles failed, cause={}", ex);
            }
        }
    }

    /**
     * Downloads the file, checks the local copy exists, uploads it with the same name encoding and
     * time arguments as doMigrateNetFiles, and writes a success line with the cm and hmail folder
     * ids. Any failure writes a new NetfileErrInfo so the file can be replayed again. Unlike
     * doMigrateNetFiles it does not change migratedInfo's endTime or file ids.
     */
    private void errRedoMigrateNetfile(CMNetFolderFileInfo fileInfo, Long hmFolderID, boolean isRedo, NetFileMigrateResult result) {
        File tmpNetFile = null;
        try {
            downloadCMNetFile(fileInfo);
            String filename = this.downloadDir + fileInfo.getId();
            tmpNetFile = new File(filename);
            if (!tmpNetFile.exists()) {
                LOG.warn("[file]can not found the upload file, account={}, path={}", this.cmAccountName, tmpNetFile.getAbsolutePath());
                throw new Exception("upload file not found.");
            }
            int ret = this.hmService.simpleUpload(this.hmailAccountName, tmpNetFile, hmFolderID, URLEncoder.encode(fileInfo.getName(), "UTF-8"), fileInfo.getCreationDate(), fileInfo.getCreationDate());
            if (ret != 200) {
                throw new Exception("upload failed, ret=" + ret);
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
            // The error record takes its cm parent from the file's own fid rather than from the
            // folder that was listed.
            errInfo.setCmParentFolderId(fileInfo.getFid());

            errInfo.setHmParentFodlerId(hmFolderID);
            this.netfileFailedLog.info(JSON.toJSONString(errInfo));
            LOG.warn("download/upload error, next file, cause={}", e);
        } finally {
            // The local copy is removed whether the upload succeeded or not, so the download
            // directory only holds a file during its own attempt.
            if (tmpNetFile != null && tmpNetFile.exists()) {
                tmpNetFile.delete();
            }
        }
    } 
    
}
