/*
 * Uploads local files into a network disk for mail accounts, creates folders, lists a user's
 * folder tree and rewrites file times, all through that service's HTTP and request-object APIs.
 * Each public operation first calls init for the account, which fetches a session cookie over
 * HTTP, turns it into a sid and looks up or activates the user to obtain a uid. Those three values
 * live in instance fields and are reused by later calls until a different account is passed, so an
 * instance tracks one account at a time. Uploads go as a multipart POST whose JSON reply is
 * checked for success and fail lists; the other operations call execute on request objects. A
 * separate loader reads a folder-info file into a map from name_path keys to folder IDs.
 */
package com.netease.hmail.server.migrate.netfs.remote2;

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
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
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
     * Sent as the duration of every generated sid; static, so it is shared by all instances.
     */
    private static int duration = 12;
    /**
     * Account that the cached cookie, sid and uid below belong to; init clears all three when a
     * different account arrives.
     */
    private String username = null;
    private String cookie = null;
    private String sid = null;
    private Long uid = null;
    /**
     * Relative path, so FileInputStream resolves it against the process working directory;
     * setNetfolderInfoFile replaces it.
     */
    private String netfolderInfoFile = "netfolder.info";
    /**
     * Read from SysConfig key netdisk-cookie-url when the instance is built, with a built-in
     * default if the key is absent.
     */
    private String qiyeCookieURL = SysConfig.getSetting("netdisk-cookie-url", "http://entry.mailcorp.example/domain/login/getcookie.jsp");

    
    /**
     * Returns true only when cookie, sid and uid are all obtained; on any failure the fields
     * obtained so far stay cached for the next call.
     */
    public boolean init(String user) {

        // Comparison ignores case, so switching from "Alice" to "alice" keeps the cached
        // credentials; the first call always resets because username starts null.
        if (username == null || !username.equalsIgnoreCase(user)) {
            username = user;
            cookie = null;
            sid = null;
            uid = null;

        }
        // getQiyeCookie returns the cached field when set, so the HTTP request happens only after
        // a reset or an earlier failure.
        cookie = getQiyeCookie(user);

        if (cookie == null) {
            LOG.error("[COOKIE] user={}", user);
            return false;
        }

        // Like the cookie, a cached sid is returned without a new request.
        sid = genSID(user, cookie);
        if (sid == null) {
            LOG.error("[SID] user={}", user);
            return false;
        }

        try {
            // The uid is not cached: every init, and so every public operation, sends a fresh
            // check request.
            uid = getUID(user, cookie, sid);

            if (uid != null) {
                return true;
            } else {
                LOG.error("[UID] user={}", user);
                return false;
            }
        } catch (Exception ex) {
            LOG.error("[UID Exception] user={}, cause={}", user, ex);
            return false;
        }
    }
    
    
    /**
     * Returns -1 for a missing path or a directory, otherwise upload's code: 200 on confirmed
     * success, -1 on init or reply failure, 500 on a null response or thrown error, or the raw
     * HTTP status. An exception escaping upload, such as a bad encoded name, is logged and leaves
     * -1.
     */
    public int simpleUpload(String account, File netfile, long parentID, String urlEncodedFileName, Long createtime, Long modifytime) {
        int ret = -1;
        try {
            if (!netfile.exists()) {
                LOG.warn("[NO_FILE] user={}, folder={}, parent_id={}", new Object[] { account, netfile.getAbsolutePath(), parentID });
                return ret;
            }
            if (netfile.isDirectory()) {
                LOG.warn("[DIR] user={}, folder={}, parent_id={}", new Object[] { account, netfile.getAbsolutePath(), parentID });
                return ret;
            }

            // The name must arrive URL-encoded; upload decodes it to get the stored name and sends
            // it encoded as the part name.
            ret = upload(account, netfile, parentID, urlEncodedFileName, createtime, modifytime);
            LOG.warn("encoding :{}", System.getProperty("file.encoding"));
            if (ret != 200) {
                LOG.warn("[UPLOAD] code={}, user={}, file={}, parent_id={}", new Object[] { ret, account, netfile.getAbsolutePath(), parentID });
            }
        } catch (Exception ex) {
            LOG.error("[ERR] user={}, file={}, parentID={}, cause={}", new Object[] {account, netfile.getAbsolutePath(), parentID, ex });
        }

        return ret;
    }
    
    
    /*********************************************************************************
	 * netfolder.info文件格式:
	 * 文件夹名   空白符  路径          空白符  文件夹ID
	 * store	 “\t”    en/store		“\t”    258224
	 *********************************************************************************
	 */
	public Map<String,Long> loadNetFolderInfo() {
		// Any malformed line throws into the outer catch, which stops reading, so the map keeps
		// only the lines before it.
		BufferedReader br = null;

		String line = null;
		Map<String, Long> fidMapping = new HashMap<String, Long>();


		LOG.info("load net folder info : {}", netfolderInfoFile);

		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(netfolderInfoFile), "utf-8"));
			while((line = br.readLine()) != null){
				if(line.trim().isEmpty()){
					continue;
				}
				// Splits only on the whitespace run before the last two tokens and the one before
				// the last token, so a folder name may contain spaces: "my
				// store\ten/store\t258224" gives ["my store", "en/store", "258224"].
				String[] elems = line.trim().split("\\s+(?=\\S+\\s+\\S+$)|\\s+(?=\\S+$)");
				String name = elems[0].trim();
				// The path is URL-decoded, so "%2F" becomes "/" and "+" becomes a space before the
				// key is built.
				String path = URLDecoder.decode(elems[1].trim(), "UTF-8");
				// A non-numeric ID throws NumberFormatException and ends loading; a line with
				// fewer than three tokens fails at the array index.
				Long fid = Long.parseLong(elems[2]);
				LOG.info("put fid mapping, key={}, fid={}", getFidMappingKey(name, path), fid);
				// A repeated name and path pair overwrites the earlier ID.
				fidMapping.put(getFidMappingKey(name, path), fid);
			}
		} catch (Exception ex) {
			LOG.warn("load netfolder info failed, path={}, cause={}", netfolderInfoFile, ex);
		} finally {
			if(br != null){
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
		
		// A missing or unreadable file yields an empty map rather than an exception.
		return fidMapping;
	}
    
    
    /**
     * 创建网盘目录
     * @param account
     * @param folderName
     * @param parentID
     * @return
     */
    public long createNetFileDir(String account, String folderName, long parentID) throws Exception{
    	// A null account or folder name returns -1 without contacting the server.
    	if(account != null && folderName != null){
    		return createNetFolder(account, parentID, folderName);
    	}
    	
    	return -1;
    }
    
    /**
     * Each account is handled in turn; because init resets the cache when the account changes,
     * every account gets its own cookie, sid and uid.
     */
    public void listAllUserFilesId(Set<String> accounts){
    	int ret = -1;
    	for(String account : accounts){
    		try {
				// Names are trimmed before use, and -1 is passed as the starting directory ID.
				ret = getNetDirFiles(account.trim(), -1);
				if(ret < 0){
					throw new Exception("getDirFiles return -1");
				}
			} catch (Exception ex) {
				LOG.warn("get dir files failed, account={},cause={}", account, ex);
			}
    	}
    }
    
  
    /**
     * The single time value is written as both create time and update time by updateNetFileStatus.
     */
    public int updateNetFileTime(String account, long fid, long time) throws Exception{
    	if(account == null){
    	     throw new Exception("update net file time, account is null");
    	}
    	
    	return updateNetFileStatus(account, fid, time);
    }

    /**
     * Builds a GET with the URL-encoded account as the uid parameter and reads the "sess" field of
     * the JSON body; a non-200 status, non-JSON body or any error returns null.
     */
    private String getQiyeCookie(String user) {
        if (cookie != null) {
            return cookie;
        }
        String url;
        try {
            url = qiyeCookieURL + "?uid=" + URLEncoder.encode(user, "UTF-8");
        } catch (java.io.UnsupportedEncodingException ex) {
            LOG.warn("encode user failed, user={}, cause={}", user, ex);
            return null;
        }
        GetMethod method = new GetMethod(url);
        method.addRequestHeader("Connection", "close");
        HttpClient client = new HttpClient();
        // Expect-continue is switched off so the request goes out without waiting for a 100 reply.
        client.getParams().setBooleanParameter("http.protocol.expect-continue", false);
        try {
            int res = client.executeMethod(method);
            if (res != 200) {
                LOG.warn("get qiye cookie failed, ret_code={}, user={}", res, user);
                return null;
            }
            String body = method.getResponseBodyAsString().trim();
            JSONObject reponse = JSON.parseObject(body);
            // If the reply lacks "sess", the field becomes null and init reports a cookie failure.
            cookie = reponse.getString("sess");
            LOG.info("user={}, cookie_sess obtained={}", user, cookie != null);
        } catch (Exception ex) {
            LOG.warn("some error in getQiyeCookie, user={}, cause={}", user, ex);
            return null;
        }

        return cookie;
    }

    /**
     * The cookie parameter shadows the field; a failed generation is logged and leaves sid null,
     * which init treats as failure.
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
     * Turns the -1 sentinel from checkAndActiveUser into null so init has one failure test.
     */
    private Long getUID(String user, String cookie, String sid) throws Exception {
        Long uid = checkAndActiveUser(user, cookie, sid);
        if (uid == null || uid == -1) {
            LOG.warn("user={} uid is null", user);
            uid = null;
        } else {
            LOG.info("user={}, uid={}", user, uid);
        }

        return uid;
    }

    /**
     * Returns null when execute yields no response, which genSID passes back to init.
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

    /**
     * Only a check reply of type 2 returns its ID directly; any other type triggers an activation
     * request with the cookie, whose user ID is returned when the reply is ok. A null reply, or a
     * failed activation, gives -1.
     */
    private long checkAndActiveUser(String user, String cookie, String sid) throws Exception {
        NetFSCheckUserRequest checkReq = new NetFSCheckUserRequest();
        checkReq.setSid(sid);
        checkReq.setUserAccount(user);
        NetFSCheckUserResponse checkResponse = (NetFSCheckUserResponse) checkReq.execute();
        if (checkResponse != null && checkResponse.getType() == 2) {
            return checkResponse.getId();
        } else if (checkResponse != null) {

            LOG.info("active user={}, type={}", user, checkResponse.getType());

            // active this user
            NFUser nfUser = new NFUser();
            nfUser.setAccount(user);

            NetFSActiveUserRequest activeReq = new NetFSActiveUserRequest();
            activeReq.setCookie(cookie);
            activeReq.setUserAccount(user);
            NetFSActiveUserResponse activeResponse = (NetFSActiveUserResponse) activeReq.execute();

            if (activeResponse == null || !activeResponse.isResponseOk()) {
                LOG.warn("[account]active user={} failed, code={}", user, activeResponse == null ? "null" : activeResponse.getCode());
                return -1;
            } else {
                return activeResponse.getUser().getId();
            }

        }

        return -1;
    }


    /**
     * Runs init first, so a fresh uid check precedes each upload; the HTTP client is created per
     * call and its connection manager is shut down in finally.
     */
    private int upload(String user, File file, long parentID, String filename, Long createtime, Long modifytime) throws Exception {
        if (!init(user)) {
            LOG.info("prepare user info for net file failed.");
            return -1;
        }

        // The upload endpoint comes from SysConfig key netdisk-upload-url, and the cookie is
        // appended as the ck query parameter without further encoding.
        String url = SysConfig.getSetting("netdisk-upload-url", "http://203.0.113.125/fs/formUpload") + "?ck=" + cookie;
        String product = "cloudstorage.mail.qiye";
        NFNewFile nfNewFile = new NFNewFile();
        nfNewFile.setFile(file);
        // A supplied name is decoded for the stored file name; otherwise the local file name is
        // used as is.
        if(filename != null){
            nfNewFile.setFileName(URLDecoder.decode(filename, "UTF-8")); 
        }else{
            nfNewFile.setFileName(file.getName());
        }
        nfNewFile.setUid(String.valueOf(uid));
        nfNewFile.setParentId(parentID);

        org.apache.http.client.HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader("x-ntes-meta-product", product);
        httpPost.addHeader("Authorization", sid);
        httpPost.addHeader("Connection", "close");
        try {

            MultipartEntity bodyEntity = new MultipartEntity();

            // Form fields product, uid, parentId and both policy flags precede the file part.
            StringBody productBody = new StringBody(product);
            bodyEntity.addPart("product", productBody);

            if (nfNewFile.getUid() != null) {
                StringBody uidBody = new StringBody(nfNewFile.getUid());
                bodyEntity.addPart("uid", uidBody);
            }

            if (nfNewFile.getParentId() != null) {
                StringBody parentIdBody = new StringBody(String.valueOf(nfNewFile.getParentId()));
                bodyEntity.addPart("parentId", parentIdBody);
            }

            StringBody nameConflictPolicyBody = new StringBody("1");
            bodyEntity.addPart("nameConflictPolicy", nameConflictPolicyBody);

            StringBody renamePolicyBody = new StringBody("1");
            bodyEntity.addPart("renamePolicy", renamePolicyBody);
            
            // The file part's field name and file name are both the encoded form: the caller's
            // string as given, or the local name passed through URLEncoder.
            if(filename != null){
                FileBody fileBody = new FileBody(nfNewFile.getFile(), filename, "application/octet-stream", "UTF-8");
                bodyEntity.addPart(filename, fileBody);
            }else{
                FileBody fileBody = new FileBody(nfNewFile.getFile(), URLEncoder.encode(nfNewFile.getFileName(), "UTF-8"), "application/octet-stream", "UTF-8");
                bodyEntity.addPart(URLEncoder.encode(nfNewFile.getFileName(), "UTF-8"), fileBody);    
            }
            // Times are sent as decimal strings of the given Long values.
            bodyEntity.addPart("createTime", new StringBody(String.valueOf(createtime)));
            bodyEntity.addPart("updateTime", new StringBody(String.valueOf(modifytime)));   
            httpPost.setEntity(bodyEntity);

            //设置超时
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 180000);//连接超时 180s
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 180000); //读数据超时 180s
            httpClient.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(0,false));
            
            httpClient.getParams().setBooleanParameter("http.protocol.expect-continue", false);
            LOG.debug("http client execute...", new Date(System.currentTimeMillis()));
            HttpResponse httpResponse = httpClient.execute(httpPost);
            
            LOG.info("httpresponse:{}, {} ", httpResponse != null, httpPost.getURI().getPath());
                
            if(httpResponse != null){
                LOG.debug("response:" + httpResponse.toString() + " " +nfNewFile);
                // Every non-null response is followed by a two-second pause before its status is
                // read, so each upload takes at least that long.
                Thread.sleep(2000);
                
            }else{
                // A null response is reported as 500, matching the code used for thrown errors.
                return 500;//服务器内部出错
            }

			int statusCode = httpResponse.getStatusLine().getStatusCode();  
			// An HTTP 200 still returns -1 unless the JSON reply lists at least one success.
			if (statusCode == HttpStatus.SC_OK) {
			    boolean isSuccess = parseSimpleUploadResponse(httpResponse);
			    if(isSuccess){
			        return 200;
			    }else{
			        return -1;
			    }
			} else if (statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
			    LOG.info("res_code=302, user={}, file={}", user, nfNewFile.getFile().getAbsolutePath());
			}
			
			// Other statuses, including 302, close the response and return the status itself; the
			// 200 path leaves closing to parseSimpleUploadResponse.
			HttpClientUtils.closeQuietly(httpResponse);
			httpPost.releaseConnection();
			return statusCode;
        } catch (Throwable e) {
            LOG.error("simpleUpload error:" + nfNewFile, e);
            return 500;//服务器发生异常
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

    }
    
    /**
     * Reads the whole body in the platform default charset and joins lines without separators
     * before parsing. {"code":200,"success":[{"id":5}]} returns true; {"code":200,"fail":[...]} or
     * any other code returns false after logging.
     */
    private boolean parseSimpleUploadResponse(HttpResponse httpResponse) throws IOException {
        
        InputStream is = httpResponse.getEntity().getContent();
        String line = null;
        StringBuilder total = new StringBuilder();
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        while((line = rd.readLine()) != null) {
            total.append(line);
        }
        
        boolean isSuccess = false;
        // A body that is not a JSON object throws here, which upload turns into 500.
        JSONObject result = (JSONObject)JSON.parse(total.toString());
        int code = result.getIntValue("code");
        if(code == 200){
            JSONArray success = result.getJSONArray("success");
            if(success != null && !success.isEmpty()){
              for(Object s : success.toArray()){
                  JSONObject sobj = (JSONObject)s;
                  // The account logged is the cached username, which is the one init just set up.
                  LOG.info("upload success, fid={}, filename={}, account={}",sobj.getLong("id"), sobj.getString("filename"), username);
              }
              isSuccess = true;
            }else{
                JSONArray fail = result.getJSONArray("fail");
                if(fail != null && !fail.isEmpty()){
                    for(Object f : fail.toArray()){
                        JSONObject fobj = (JSONObject)f;
                        LOG.info("upload failed, filename={}, reason={}, errorMsg={}", fobj.getString("filename"), fobj.getString("reason"), fobj.getString("errorMsg"));
                        isSuccess = false;
                    }
                }else{
                    LOG.error("found no success and fail info, \"{}\"", result.toJSONString());
                    isSuccess = false;
                }
            }
        }else{
            String message = result.getString("msg");
            LOG.warn("code={}, message={}", code, message);
            isSuccess = false;
        }
        
        // Streams are closed only after parsing finishes; an earlier exception propagates to
        // upload's catch.
        rd.close();
        is.close();
        
        return isSuccess;  
    }

    /**
     * Sends conflict policy 2 with the parent, owner uid and name, and returns the new directory's
     * ID, or -1 when init fails or the reply is not ok.
     */
    private long createNetFolder(String account, long parent, String folderName) throws Exception {
        if (!init(account)) {
            return -1;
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

        // A null reply from execute would throw here, reaching the caller of createNetFileDir.
        if (!createResp.isResponseOk()) {
            LOG.error("[FOLDER] create folder failed, user={}, folder={}, ret_code={}", new Object[] { account, folderName, createResp.getCode() });
            return -1;
        }

        LOG.trace("create folder, user={}, folder={}, code={}", new Object[] { account, folderName, createResp.getCode() });
        return createResp.getDir().getId();
    }
    
    /**
     * Lists a directory depth-first, logging every file and subdirectory; the whole directory is
     * requested as a single page of Integer.MAX_VALUE entries.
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
        // Order field 6 with desc 1 is passed through to the service as given.
        request.setOrderBy(6);
        request.setPageIndex(0);
        request.setPageSize(Integer.MAX_VALUE);
        request.setSid(sid);
        request.setUid(uid);
        request.setCookie(cookie);
        
        NetFSGetDirFilesPagedResponse response = (NetFSGetDirFilesPagedResponse) request.execute();
        
        // A null response or directory throws, which listAllUserFilesId logs as a failure for that
        // account.
        DirectoryFiles dirInfo = response.getDir();
        
        if(dirInfo.getFiles() != null){
            for(FileInfo file : dirInfo.getFiles()){
                // File names are URL-encoded in the log line.
                LOG.info("[file]account={}, filename={}, parentId={}, fid={}", account, URLEncoder.encode(file.getFileName(), "UTF-8"), file.getParentId(), file.getId());  
            }
        }
        
        if(dirInfo.getSubdirs() != null){
            for(DirectoryStructure dir : dirInfo.getSubdirs()){
                LOG.warn("[dir] account={}, dirname={}, parentId={}, did={}", account, dir.getDirName(), dir.getParentId(), dir.getId());
                // Each recursive call runs init again, repeating the uid check once per
                // subdirectory; its return value is not checked, so 0 is returned once the tree
                // walk finishes.
                getNetDirFiles(account, dir.getId());
            }
        }
        return 0;
    }
    
    /**
     * Sends type 0 with the same time as create and update time; returns 200 when the reply is ok,
     * otherwise the reply's code, or -1 when init fails or no reply arrives.
     */
    private int updateNetFileStatus(String account, long fid, long createTime) throws Exception{
        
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
        
        if(response != null && response.isResponseOk()){
            LOG.debug("[SUCCESS] user={}, fid={}, time={}, code={}, update success.", account, fid, createTime, response.getCode());
            return 200;
        }
        
        LOG.warn("[FAILED] user={}, fid={}, code={}, update failed.", account, fid, response == null ? "null" : response.getCode());
        return response == null ? -1 : new Integer(response.getCode());
    }
    

	/**
	 * Joins name and path with an underscore: "store" and "en/store" give "store_en/store".
	 */
	private String getFidMappingKey(String name, String folderpath){
		return name+"_"+folderpath;
	}

    /**
     * @param netfolderInfoFile the netfolderInfoFile to set
     */
    public void setNetfolderInfoFile(String netfolderInfoFile) {
        // Only affects loadNetFolderInfo calls made after it.
        this.netfolderInfoFile = netfolderInfoFile;
    }

    
}
