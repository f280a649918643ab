/*
 * After the code check, hands the whole result value to a new CMNetFolderInfo. Each read replaces
 * the earlier folder info rather than adding to it.
 */
package com.netease.hmail.server.migrate.cm;

import com.netease.hmail.server.migrate.cm.data.CMNetFolderInfo;

public class CMGetAllNetFoldersResponse extends CMDefaultResponse {

    private CMNetFolderInfo folderInfo;

    @Override
    public void readFromApiResult(String resultCode, Object resultValue) throws Exception {
        super.readFromApiResult(resultCode, resultValue);
        folderInfo = new CMNetFolderInfo();
        folderInfo.readFromApiResult(resultValue);
    }

    public CMNetFolderInfo getFolderInfo() {
        return folderInfo;
    }
}
