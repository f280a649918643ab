/*
 * Parses the folder array of a result into CMDataFolderInfo objects. Each entry is filled through
 * parseApiJsonObject after the inherited code check.
 */
package com.netease.hmail.server.migrate.cm;

import com.netease.hmail.server.migrate.cm.data.CMDataFolderInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CMGetFoldersResponse extends CMDefaultResponse {

    private List<CMDataFolderInfo> folderList = new ArrayList<CMDataFolderInfo>();

    private static Logger logger = LoggerFactory.getLogger(CMGetFoldersResponse.class);

    @SuppressWarnings("unchecked")
    @Override
    public void readFromApiResult(String resultCode, Object resultValue) throws Exception {
        // Cleared before the code check, so a reused instance holds only this result, and a
        // failing code leaves the list empty.
        folderList.clear();
        super.readFromApiResult(resultCode, resultValue);

        List<Object> varArray = (List<Object>) resultValue;
        for (Object obj : varArray) {
            // Every element must be a map. A null result value throws NullPointerException in the
            // loop.
            Map boxMap = (Map) obj;
            CMDataFolderInfo folder = new CMDataFolderInfo();
            folder.parseApiJsonObject(boxMap);
            folderList.add(folder);
        }
    }

    public List<CMDataFolderInfo> getFolderList() {
        return folderList;
    }
}
