/*
 * Uploads local files to a remote network file store and manages the store's folders, one account
 * at a time. It works over HTTP and through request objects whose execute calls return typed
 * responses. Every operation that talks to the store first runs init, which fills three cached
 * fields in order: a cookie fetched from a configured URL, a sid generated with that cookie, and a
 * uid found by checking or activating the account with both. The cookie and sid stay cached in the
 * instance until init is given a different account name, so one instance carries the credentials
 * of a single current account. Uploads go as multipart POSTs, while folder creation, listing and
 * time updates go through request classes. A separate text file maps a name and folder path to a
 * stored id.
 */
package com.netease.hmail.server.migrate.netfs.remote;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.server.migrate.SysConfig;
import com.netease.hmail.server.migrate.netfs.data.DirectoryFiles;
import com.netease.hmail.server.migrate.netfs.data.DirectoryStructure;
import com.netease.hmail.server.migrate.netfs.data.FileInfo;
import com.netease.hmail.server.migrate.netfs.data.NFDirectoryInfo;
import com.netease.hmail.server.migrate.netfs.data.NFNewFile;
import com.netease.hmail.server.migrate.netfs.data.NFUser;
import com.netease.hmail.server.migrate.netfs.request.NetFSActiveUserRequest;
import com.netease.hmail.server.migrate.netfs.request.NetFSActiveUserResponse;
import com.netease.hmail.server.migrate.netfs.request.NetFSCheckUserRequest;
import com.netease.hmail.server.migrate.netfs.request.NetFSCheckUserResponse;
import com.netease.hmail.server.migrate.netfs.request.NetFSCreateDirRequest;
import com.netease.hmail.server.migrate.netfs.request.NetFSCreateDirResponse;
import com.netease.hmail.server.migrate.netfs.request.NetFSGenSIDRequest;
import com.netease.hmail.server.migrate.netfs.request.NetFSGenSIDResponse;
import com.netease.hmail.server.migrate.netfs.request.NetFSGetDirFilesPagedRequest;
import com.netease.hmail.server.migrate.netfs.request.NetFSGetDirFilesPagedResponse;
import com.netease.hmail.server.migrate.netfs.request.NetFSUpdateFileRequest;
import com.netease.hmail.server.migrate.netfs.request.NetFSUpdateFileResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HMailNetFileService {

    private static final Logger LOG = LoggerFactory.getLogger(HMailNetFileService.class);

    /**
     * Passed unchanged as the duration of every sid request; being static, a change applies to all
     * instances.
     */
    private static int duration = 12;

    /**
     * Cached credentials of the current account: init clears username's three companions when the
     * account changes, and getQiyeCookie and genSID reuse cookie and sid while they are non-null.
     */
    private String username = null;
    private String cookie = null;
    private String sid = null;
    private Long uid = null;
    /**
     * Relative path read by loadNetFolderInfo, resolved against the working directory unless
     * replaced through setNetfolderInfoFile.
     */
    private String netfolderInfoFile = "netfolder.info";

    /**
     * Read once per instance from settings; the second argument is the fallback handed to the
     * settings lookup.
     */
    private String qiyeCookieURL = SysConfig.getSetting("netdisk-cookie-url", "http://login.example/domain/login/getcookie.jsp");

    public boolean init(String user) {
        // Names are compared without case, so init("Bob") after init("bob") keeps the cached
        // cookie and sid; only a different name clears them.
        if (username == null || !username.equalsIgnoreCase(user)) {
            username = user;
            cookie = null;
            sid = null;
            uid = null;
        }

        // The steps must run in this order because the sid request needs the cookie and the uid
        // lookup needs both; a failure at any step returns false before the later steps run.
        cookie = getQiyeCookie(user);
        if (cookie == null) {
            LOG.error("[COOKIE] user={}", user);
            return false;
        }

        sid = genSID(user, cookie);
        if (sid == null) {
            LOG.error("[SID] user={}", user);
            return false;
        } else {
            try {
                // Unlike cookie and sid, the uid is looked up again on every init because getUID
                // has no cache check; any exception from it is logged and turned into false.
                uid = getUID(user, cookie, sid);
                if (uid == null) {
                    LOG.error("[UID] user={}", user);
                    return false;
                }
            } catch (Exception ex) {
                LOG.error("[UID Exception] user={}, cause={}", user, ex);
                return false;
            }
        }

        return true;
    }

    /**
     * Returns -1 without contacting the store when the path is missing or is a directory,
     * otherwise upload's code (200 on confirmed success). An exception is logged and swallowed, so
     * the caller gets -1 if it happened before upload returned.
     */
    public int simpleUpload(String account, File netfile, long parentID, String urlEncodedFileName, Long createtime, Long modifytime)
            throws Exception {
        int ret = -1;
        try {
            if (!netfile.exists()) {
                LOG.warn("[NO_FILE] user={}, folder={}, parent_id={}", account, netfile.getAbsolutePath(), parentID);
                return ret;
            }
            if (netfile.isDirectory()) {
                LOG.warn("[DIR] user={}, folder={}, parent_id={}", account, netfile.getAbsolutePath(), parentID);
                return ret;
            }

            ret = upload(account, netfile, parentID, urlEncodedFileName, createtime, modifytime);
            LOG.warn("[UPLOAD] code={}, user={}, file={}, parent_id={}", ret, account, netfile.getAbsolutePath(), parentID);
        } catch (Exception ex) {
            LOG.error("[ERR] user={}, file={}, parentID={}, cause={}", account, netfile.getAbsolutePath(), parentID, ex);
        }
        return ret;
    }


    /**
     * Each non-blank line holds whitespace-separated fields: name, URL-encoded folder path,
     * numeric id. For example "alice docs%2Fa 42" stores key "alice_docs/a" with 42, and a later
     * line with the same key overwrites the earlier id. Any exception, such as a missing file, too
     * few fields or a non-numeric id, stops reading and returns the entries mapped so far,
     * possibly none.
     */
    public Map<String, Long> loadNetFolderInfo() {
        BufferedReader br = null;
        String line = null;
        Map<String, Long> fidMapping = new HashMap<String, Long>();

        LOG.info("load net folder info : {}", netfolderInfoFile);
        try {
            // The file is decoded as UTF-8, matching the UTF-8 used to decode the path field.
            br = new BufferedReader(new InputStreamReader(new FileInputStream(netfolderInfoFile), "utf-8"));
            while ((line = br.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                String[] elems = line.split("\\s+");
                String name = elems[0].trim();
                String path = URLDecoder.decode(elems[1].trim(), "UTF-8");
                Long fid = Long.parseLong(elems[2]);
                LOG.info("put fid mapping, key={}, fid={}", getFidMappingKey(name, path), fid);
                fidMapping.put(getFidMappingKey(name, path), fid);
            }
        } catch (Exception ex) {
            LOG.warn("load netfolder info failed, path={}, cause={}", netfolderInfoFile, ex);
        } finally {
            // The reader is closed on every path, and a failure while closing is ignored so it
            // cannot replace the returned map.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }

        return fidMapping;
    }

    /**
     * Returns -1 for a null account or folder name without calling init, otherwise the new folder
     * id or -1 from createNetFolder.
     */
    public long createNetFileDir(String account, String folderName, long parentID) throws Exception {
        if (account == null || folderName == null) {
            return -1L;
        }

        return createNetFolder(account, parentID, folderName);
    }

    /**
     * Logs the whole tree of each account, starting from directory id -1. A failure for one
     * account is logged and the loop moves on to the next.
     */
    public void listAllUserFilesId(Set<String> accounts) {
        for (String account : accounts) {
            try {
                // Account names are trimmed here, so init sees the trimmed name. A -1 result comes
                // only from a failed init and is turned into an exception that the catch below
                // logs.
                if (getNetDirFiles(account.trim(), -1L) < 0) {
                    throw new Exception("getDirFiles return -1");
                }
            } catch (Exception ex) {
                LOG.warn("get dir files failed, account={},cause={}", account, ex);
            }
        }
    }

    /**
     * A null account throws instead of returning a code; otherwise the result is 200, the response
     * code or -1 from updateNetFileStatus.
     */
    public int updateNetFileTime(String account, long fid, long time) throws Exception {
        if (account == null) {
            throw new Exception("update net file time, account is null");
        }
        return updateNetFileStatus(account, fid, time);
    }

    /**
     * Returns the cached cookie without any request while one is held; init clears it only when
     * the account changes.
     */
    private String getQiyeCookie(String user) {
        if (cookie != null) {
            return cookie;
        }

        // The user name is appended to the query string without encoding.
        String url = qiyeCookieURL + "?uid=" + user;
        GetMethod method = new GetMethod(url);
        HttpClient client = new HttpClient();
        String body = null;
        try {
            int res = client.executeMethod(method);
            // Any status other than 200 returns null and leaves cookie unset, so the next init
            // tries again.
            if (res != 200) {
                LOG.warn("get qiye cookie failed, ret_code={}, user={}", res, user);
                return null;
            }

            body = method.getResponseBodyAsString().trim();
            JSONObject reponse = JSON.parseObject(body);
            // The cookie is the sess field of the JSON body; if that field is absent cookie stays
            // null and init fails.
            cookie = reponse.getString("sess");
            LOG.info("user={}, cookie_sess obtained={}", user, cookie != null);
        } catch (Exception ex) {
            LOG.warn("some error in getQiyeCookie, user={}, cause={}", user, ex);
            return null;
        } finally {
            // Releasing the connection in finally covers the success, non-200 and exception paths
            // alike.
            method.releaseConnection();
        }

        return cookie;
    }

    /**
     * Reuses a held sid; otherwise asks for a new one, and a thrown exception is logged and leaves
     * sid null so init reports failure.
     */
    private String genSID(String user, String cookie) {
        if (sid != null) {
            return sid;
        }

        try {
            sid = rpcGenSID(user, cookie);
        } catch (Exception ex) {
            LOG.warn("gen sid failed, cause={}", ex);
        }
        return sid;
    }

    /**
     * Turns the -1 failure value of checkAndActiveUser into null, so init has only one case to
     * test.
     */
    private Long getUID(String user, String cookie, String sid) throws Exception {
        Long uid = checkAndActiveUser(user, cookie, sid);
        if (uid == null || uid == -1L) {
            LOG.warn("user={} uid is null", user);
            return null;
        }

        LOG.info("user={}, uid={}", user, uid);
        return uid;
    }

    /**
     * Sends account, cookie and the shared duration; a null response gives a null sid.
     */
    private String rpcGenSID(String account, String qiyeCookie) throws Exception {
        NetFSGenSIDRequest req = new NetFSGenSIDRequest();
        req.setAccount(account);
        req.setCookie(qiyeCookie);
        req.setDuration(duration);

        NetFSGenSIDResponse response = (NetFSGenSIDResponse) req.execute();

        if (response != null) {
            return response.getSid();
        }

        return null;
    }

    // 先检查是否是活跃user，不是就激活user
    private long checkAndActiveUser(String user, String cookie, String sid) throws Exception {
        NetFSCheckUserRequest checkReq = new NetFSCheckUserRequest();
        checkReq.setSid(sid);
        checkReq.setUserAccount(user);
        NetFSCheckUserResponse checkResponse = (NetFSCheckUserResponse) checkReq.execute();

        // Type 2 is the only check result whose id is used directly. Any other type triggers
        // activation with the cookie, and a null check response gives -1 without activating.
        if (checkResponse != null && checkResponse.getType() == 2) {
            return checkResponse.getId();
        } else if (checkResponse != null) {
            LOG.info("active user={}, type={}", user, checkResponse.getType());
            NFUser nfUser = new NFUser();
            nfUser.setAccount(user);

            NetFSActiveUserRequest activeReq = new NetFSActiveUserRequest();
            activeReq.setCookie(cookie);
            activeReq.setUserAccount(user);

            NetFSActiveUserResponse activeResponse = (NetFSActiveUserResponse) activeReq.execute();
            // A missing or not-OK activation response yields -1, which getUID maps to null.
            if (activeResponse == null || !activeResponse.isResponseOk()) {
                LOG.warn("[account]active user={} failed, code={}", user, activeResponse == null ? "null" : activeResponse.getCode());
                return -1L;
            }

            return activeResponse.getUser().getId();
        }
        return -1;
    }

    /**
     * Returns 200 only when the response body lists at least one success entry. It returns -1 for
     * a failed init or a body reporting failure, and 500 for a null response or any Throwable. Any
     * other HTTP status is returned as is, and a 302 is only logged.
     */
    private int upload(String user, File file, long parentID, String filename, Long createtime, Long modifytime) throws Exception {
        if (!init(user)) {
            LOG.info("prepare user info for net file failed.");
            return -1;
        }

        // The cookie goes in the query string and the sid in the Authorization header below, so
        // init must succeed before this point.
        String url = SysConfig.getSetting("netdisk-upload-url", "http://203.0.113.10/fs/formUpload") + "?ck=" + cookie;
        String product = "cloudstorage.mail.qiye";

        NFNewFile nfNewFile = new NFNewFile();
        nfNewFile.setFile(file);
        // filename is taken as URL-encoded: it is decoded for the stored name but sent still
        // encoded as the part name and file name. Without it the local name is encoded instead.
        // For example "a%20b.txt" is stored as "a b.txt".
        if (filename != null) {
            nfNewFile.setFileName(URLDecoder.decode(filename, "UTF-8"));
        } else {
            nfNewFile.setFileName(file.getName());
        }
        nfNewFile.setUid(String.valueOf(uid));
        nfNewFile.setParentId(parentID);

        // A new client is built for each upload and its connection manager shut down in finally,
        // so no connection carries over between calls.
        org.apache.http.client.HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader("x-ntes-meta-product", product);
        httpPost.addHeader("Authorization", sid);

        try {
            MultipartEntity bodyEntity = new MultipartEntity();
            StringBody productBody = new StringBody(product);
            bodyEntity.addPart("product", productBody);
            if (nfNewFile.getUid() != null) {
                StringBody uidBody = new StringBody(nfNewFile.getUid());
                bodyEntity.addPart("uid", uidBody);
                LOG.debug("uid:{}", nfNewFile.getUid());
            }
            if (nfNewFile.getParentId() != null) {
                StringBody parentIdBody = new StringBody(String.valueOf(nfNewFile.getParentId()));
                bodyEntity.addPart("parentId", parentIdBody);
            }
            StringBody nameConflictPolicyBody = new StringBody("1");
            bodyEntity.addPart("nameConflictPolicy", nameConflictPolicyBody);
            StringBody renamePolicyBody = new StringBody("1");
            bodyEntity.addPart("renamePolicy", renamePolicyBody);
            if (filename != null) {
                FileBody fileBody = new FileBody(nfNewFile.getFile(), filename, "application/octet-stream", "UTF-8");
                bodyEntity.addPart(filename, fileBody);
            } else {
                FileBody fileBody = new FileBody(nfNewFile.getFile(), URLEncoder.encode(nfNewFile.getFileName(), "UTF-8"),
                        "application/octet-stream", "UTF-8");
                bodyEntity.addPart(URLEncoder.encode(nfNewFile.getFileName(), "UTF-8"), fileBody);
            }
            // String.valueOf on a null Long sends the text "null" for that part.
            bodyEntity.addPart("createTime", new StringBody(String.valueOf(createtime)));
            bodyEntity.addPart("updateTime", new StringBody(String.valueOf(modifytime)));

            httpPost.setEntity(bodyEntity);
            // Connect and read timeouts are both 120 seconds (120 * 1000 ms).
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 120 * 1000);
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 120 * 1000);
            LOG.debug("url:{}, ", url);

            HttpResponse httpResponse = httpClient.execute(httpPost);
            LOG.debug("url:{}, httpResponse==null: {}", url, httpResponse == null);
            if (httpResponse == null) {
                return 500;
            }

            LOG.debug("response:" + httpResponse.toString() + " " + nfNewFile);
            Thread.sleep(200);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            // Only a 200 status has its body parsed, and success then still depends on the JSON
            // contents.
            if (statusCode == 200) {
                boolean isSuccess = parseSimpleUploadResponse(httpResponse);
                if (isSuccess) {
                    return 200;
                } else {
                    return -1;
                }
            } else if (statusCode == 302) {
                LOG.info("res_code=302, user={}, file={}", user, nfNewFile.getFile().getAbsolutePath());
            }
            return statusCode;
        } catch (Throwable ex) {
            LOG.error("simpleUpload error:" + nfNewFile, ex);
            return 500;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Reads the whole body, joining lines without separators, then parses it as one JSON object.
     * It returns true only when code is 200 and the success array is non-empty. A 200 with only
     * fail entries or with neither array returns false, as does any other code; each of these
     * cases is logged first.
     */
    private boolean parseSimpleUploadResponse(HttpResponse httpResponse) throws IOException {
        InputStream is = httpResponse.getEntity().getContent();
        String line = null;
        // 获取响应数据块
        StringBuilder total = new StringBuilder();
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        while ((line = rd.readLine()) != null) {
            total.append(line);
        }
        JSONObject result = (JSONObject) JSON.parse(total.toString());
        int code = result.getIntValue("code");
        boolean isSuccess;
        if (code == 200) {
            JSONArray success = result.getJSONArray("success");
            if (success != null && !success.isEmpty()) {
                for (Object s : success.toArray()) {
                    JSONObject sobj = (JSONObject) s;
                    // username is the cached account from the last init, which is the uploading
                    // account because upload runs init first.
                    LOG.info("upload success, fid={}, filename={}, account={}", sobj.getLong("id"), sobj.getString("filename"), username);
                }
                isSuccess = true;
            } else {
                JSONArray fail = result.getJSONArray("fail");
                if (fail != null && !fail.isEmpty()) {
                    for (Object f : fail.toArray()) {
                        JSONObject fobj = (JSONObject) f;
                        LOG.info("upload failed, filename={}, reason={}, errorMsg={}", fobj.getString("filename"),
                                fobj.getString("reason"), fobj.getString("errorMsg"));
                    }
                    isSuccess = false;
                } else {
                    LOG.error("found no success and fail info, \"{}\"", result.toJSONString());
                    isSuccess = false;
                }
            }
        } else {
            String message = result.getString("msg");
            LOG.warn("code={}, message={}", code, message);
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Sends sid, uid, account and cookie with a directory whose parent is the given id and whose
     * owner is the cached uid. Returns the created directory's id, or -1 when init fails or the
     * response is not OK.
     */
    private long createNetFolder(String account, long parent, String folderName) throws Exception {
        if (!init(account)) {
            return -1L;
        }

        NetFSCreateDirRequest createDirReq = new NetFSCreateDirRequest();
        createDirReq.setSid(sid);
        createDirReq.setUserID(uid);
        createDirReq.setUserAccount(account);
        createDirReq.setNameConflictPolicy(2);
        createDirReq.setCookie(cookie);

        NFDirectoryInfo dir = new NFDirectoryInfo();
        dir.setParentId(parent);
        dir.setOwnerId(uid);
        dir.setDirName(folderName);
        createDirReq.setDir(dir);

        NetFSCreateDirResponse createResp = (NetFSCreateDirResponse) createDirReq.execute();
        if (!createResp.isResponseOk()) {
            LOG.error("[FOLDER] create folder failed, user={}, folder={}, ret_code={}", account, folderName, createResp.getCode());
            return -1L;
        }

        LOG.trace("create folder, user={}, folder={}, code={}", account, folderName, createResp.getCode());
        return createResp.getDir().getId();
    }

    /**
     * Depth-first walk: logs each file in the directory, then recurses into each subdirectory, so
     * init runs again for every directory visited while reusing the cached cookie and sid. Returns
     * 0 after the walk, and -1 only when init fails at this level.
     */
    private int getNetDirFiles(String account, long parentId) throws Exception {
        if (!init(account)) {
            return -1;
        }
        NetFSGetDirFilesPagedRequest request = new NetFSGetDirFilesPagedRequest();
        request.setAccount(account);
        request.setDesc(1);
        request.setGetFiles(true);
        request.setId(parentId);
        request.setOrderBy(6);
        request.setPageIndex(0);
        // Page 0 with Integer.MAX_VALUE as page size asks for the whole directory in a single
        // page.
        request.setPageSize(Integer.MAX_VALUE);
        request.setSid(sid);
        request.setUid(uid);
        request.setCookie(cookie);

        NetFSGetDirFilesPagedResponse response = (NetFSGetDirFilesPagedResponse) request.execute();
        DirectoryFiles dirInfo = response.getDir();
        if (dirInfo.getFiles() != null) {
            for (FileInfo file : dirInfo.getFiles()) {
                // File names are URL-encoded in the log line, so names with spaces or other
                // special characters stay as one token.
                LOG.info("[file]account={}, filename={}, parentId={}, fid={}", account, URLEncoder.encode(file.getFileName(), "UTF-8"),
                        file.getParentId(), file.getId());
            }
        }
        if (dirInfo.getSubdirs() != null) {
            for (DirectoryStructure dir : dirInfo.getSubdirs()) {
                LOG.warn("[dir] account={}, dirname={}, parentId={}, did={}", account, dir.getDirName(), dir.getParentId(), dir.getId());
                getNetDirFiles(account, dir.getId());
            }
        }

        return 0;
    }

    /**
     * The single time value is sent as both create time and update time. Returns 200 on an OK
     * response, -1 for a null response and otherwise the response code as an int.
     */
    private int updateNetFileStatus(String account, long fid, long createTime) throws Exception {
        if (!init(account)) {
            return -1;
        }
        NetFSUpdateFileRequest request = new NetFSUpdateFileRequest();
        request.setAccount(account);
        request.setCookie(cookie);
        request.setCreateTime(createTime);
        request.setId(fid);
        request.setSid(sid);
        request.setType(0);
        request.setUid(uid);
        request.setUpdateTime(createTime);

        NetFSUpdateFileResponse response = (NetFSUpdateFileResponse) request.execute();
        if (response != null && response.isResponseOk()) {
            LOG.debug("[SUCCESS] user={}, fid={}, time={}, code={}, update success.", account, (Long) fid, createTime, response.getCode());
            return 200;
        }
        LOG.warn("[FAILED] user={}, fid={}, code={}, update failed.", account, (Long) fid, response == null ? "null" : response.getCode());
        return response == null ? -1 : new Integer(response.getCode());
    }

    /**
     * Builds the loadNetFolderInfo key by joining the two parts with an underscore; for example
     * "alice" and "docs/a" give "alice_docs/a".
     */
    private String getFidMappingKey(String name, String folderpath) {
        return name + "_" + folderpath;
    }

    /**
     * Must be called before loadNetFolderInfo for that method to read a file other than the
     * default.
     */
    public void setNetfolderInfoFile(String netfolderInfoFile) {
        this.netfolderInfoFile = netfolderInfoFile;
    }
}
