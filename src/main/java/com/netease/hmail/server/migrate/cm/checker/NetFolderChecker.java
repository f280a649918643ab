/*
 * Runs a manual check of one account's network-folder data through the CM API, driven from main.
 * init builds a servlet from a mock config and wraps it in cmProvider. loginWithoutAuth then opens
 * a session and stores it in apiCaller, which getFolders, listFileInfos and readFileData all rely
 * on, so that call order is required. Each direct API call sets up an execution context with
 * initContext and drops it in a finally block with releaseContext. Results are logged, and only
 * the file listing is also returned.
 */
package com.netease.hmail.server.migrate.cm.checker;

import cn.coremail.wmsvr.ExecutionContext;

import com.alibaba.fastjson.JSON;
import com.netease.hmail.server.migrate.SysConfig;
import com.netease.hmail.server.migrate.cm.CMApiFuncCaller;
import com.netease.hmail.server.migrate.cm.CMGetAllNetFoldersRequest;
import com.netease.hmail.server.migrate.cm.CMGetAllNetFoldersResponse;
import com.netease.hmail.server.migrate.cm.CMNetFolderListFileInfosRequest;
import com.netease.hmail.server.migrate.cm.CMNetFolderListFileInfosResponse;
import com.netease.hmail.server.migrate.cm.CMNetfolderGetFileDataRequest;
import com.netease.hmail.server.migrate.cm.CMProviderWithServlet;
import com.netease.hmail.server.migrate.cm.CMServiceProvider;
import com.netease.hmail.server.migrate.cm.CMUserLoginRequest;
import com.netease.hmail.server.migrate.cm.data.CMNetFolderFileInfo;
import com.netease.hmail.server.migrate.cm.data.CMNetFolderInfo;
import com.tebie.cmapp.ajxvr.AJServlet;
import com.tebie.cmapp.wmsvr.WmsvrFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

public class NetFolderChecker {
    private static final Logger LOG = LoggerFactory.getLogger(NetFolderChecker.class);
    /**
     * This is null until loginWithoutAuth succeeds, and every data call dereferences it, so
     * calling those methods first throws a NullPointerException.
     */
    CMApiFuncCaller apiCaller;
    CMServiceProvider cmProvider;
    private String cmAccountName;

    public NetFolderChecker(String ac) {
        // For example, 12345678 becomes 12345678@ followed by the configured migrate domain, so
        // SysConfig must be initialised before construction.
        this.cmAccountName = ac + "@" + SysConfig.getMigrateDomain();
    }

    public void init() {
        ServletConfig servletConfig = new MockServletConfig();
        // This is set before ajServlet.init runs, so the value is already in the context during
        // initialisation.
        servletConfig.getServletContext().setAttribute("cn.coremail.wmsvr.SERVICE_NAME", "HMail-Migrate");
        AJServlet ajServlet = new AJServlet();
        try {
            // A failed init is printed and rethrown, so no cmProvider is built.
            ajServlet.init(servletConfig);
        } catch (Exception ex) {
            System.err.println(ex.toString());
            throw new IllegalStateException(ex);
        }
        cmProvider = new CMProviderWithServlet(ajServlet);
    }

    protected void loginWithoutAuth() throws Exception {
        try {
            apiCaller = doCoremailLogin(cmAccountName);
        } catch (IOException ex) {
            // Any code other than FA_USER_SUSPENDED propagates at once. If the single retry also
            // fails, its exception propagates too.
            if (!ex.getMessage().equals("FA_USER_SUSPENDED")) {
                throw ex;
            }
            // suspended account: try the login once more
            apiCaller = doCoremailLogin(cmAccountName);
        }
    }

    private CMApiFuncCaller doCoremailLogin(String cmUid) throws Exception, IOException {
        MockHttpServletRequest request = new MockHttpServletRequest();
        try {
            // init login params
            String sid = null;
            // The uid reaches the login twice: as this request parameter and as the
            // authenticatedUid property passed with the call.
            request.setParameter("uid", cmUid);

            // call login
            CMUserLoginRequest login = new CMUserLoginRequest();
            // The password is a fixed string. The account identity is carried by the
            // authenticatedUid property below.
            login.setPassword("fake pwd");
            login.setForceIPCheck(false);
            login.setForceCookieCheck(false);
            login.setReturnMainURL(false);

            HashMap<String, Object> properties = new HashMap<String, Object>();
            properties.put("authenticatedUid", cmUid);
            // initContext must run before getCurrentContext so there is a context to fetch. The
            // finally block releases it even when login throws.
            cmProvider.initContext(null, null, request, null);
            ExecutionContext context = WmsvrFactory.getCurrentContext();
            context.callFunc(login.getFuncName(), login.toApiParam(), properties);

            String code = context.getResultCode();
            // Any code other than S_OK, compared ignoring case, becomes the IOException message,
            // which loginWithoutAuth checks for the suspended code.
            if (!"S_OK".equalsIgnoreCase(code)) {
                throw new IOException(code);
            }

            Map varMap = (Map) context.getResultVar();
            // This sid is kept in the returned caller, and readFileData later passes it back to
            // initContext.
            sid = (String) varMap.get("sid");

            return new CMApiFuncCaller(sid, cmProvider);
        } finally {
            CMServiceProvider.releaseContext();
        }
    }

    public void getFolders() throws Exception {
        CMGetAllNetFoldersRequest request = new CMGetAllNetFoldersRequest();
        // Statistics are requested along with the folder tree, but the response is only logged.
        request.setStats(true);
        CMGetAllNetFoldersResponse response = new CMGetAllNetFoldersResponse();
        this.apiCaller.callFunc(request, response);
        CMNetFolderInfo folderList = response.getFolderInfo();
        LOG.info("Folder infos:{}", JSON.toJSON(folderList));
    }

    public List<CMNetFolderFileInfo> listFileInfos() throws Exception {
        CMNetFolderListFileInfosRequest request = new CMNetFolderListFileInfosRequest();
        // Fetches at most two files, oldest first by date because desc is false, and readFileData
        // uses only the first.
        request.setLimit(2);

        request.setOrder("date");
        request.setDesc(false);

        CMNetFolderListFileInfosResponse response = new CMNetFolderListFileInfosResponse();
        this.apiCaller.callFunc(request, response);
        List<CMNetFolderFileInfo> fileList = response.getFileList();
        LOG.info("Folderfile infos:{}", JSON.toJSON(fileList));
        return fileList;
    }

    public void readFileData() throws Exception {
        List<CMNetFolderFileInfo> fileList = listFileInfos();
        // A null or empty listing ends the check without a download.
        if (fileList == null || fileList.isEmpty())
            return;

        CMNetfolderGetFileDataRequest request = new CMNetfolderGetFileDataRequest();
        request.setMid(fileList.get(0).getId());
        request.setMode("download");

        MockHttpServletRequest mRequest = new MockHttpServletRequest();
        // The request's API parameters are copied into the mock request, and callFunc below is
        // passed null, so the arguments travel only as these request parameters.
        Map params = (Map) request.toApiParam();
        mRequest.setParameters(params);
        MockHttpServletResponse mResponse = new MockHttpServletResponse();
        try {
            // Unlike login, this context carries the session sid and a mock response, and the file
            // bytes are read back from that response's buffer.
            cmProvider.initContext(this.apiCaller.getSid(), null, mRequest, mResponse);
            ExecutionContext context = WmsvrFactory.getCurrentContext();
            context.callFunc(request.getFuncName(), null);

            if (!context.isResultOK()) {
                mResponse = null;
                throw new IOException("readFileData failed: code=" + context.getResultCode());
            }
        } finally {
            CMServiceProvider.releaseContext();
        }
        // This is reached only on success, because the failure path throws. The logged length is
        // the byte count of the downloaded content.
        byte buff[] = mResponse.getContentAsByteArray();
        LOG.info("read mail data success, length={}", buff.length);
    }

    public static void main(String[] args) {
        String acname = "12345678";
        // The first argument replaces the default account id and is trimmed before use.
        if (args.length > 0) {
            acname = args[0];
        }
        System.out.println(acname);
        SysConfig.init(); // migrate-domain, which the constructor reads
        NetFolderChecker test = new NetFolderChecker(acname.trim());
        try {
            // The steps must run in this order: init builds the provider, login sets apiCaller,
            // and both reads depend on the two. Any exception skips the remaining steps and is
            // printed.
            test.init();
            test.loginWithoutAuth();
            test.getFolders();
            test.readFileData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
