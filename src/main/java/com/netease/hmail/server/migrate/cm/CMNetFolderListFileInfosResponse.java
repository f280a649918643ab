/*
 * Turns the result of a net-folder file listing into CMNetFolderFileInfo objects. After the base
 * class reads the result code, each map in the result array is handed to a new
 * CMNetFolderFileInfo, which reads its own fields. The objects are appended in array order.
 */
package com.netease.hmail.server.migrate.cm;

import com.netease.hmail.server.migrate.cm.data.CMNetFolderFileInfo;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CMNetFolderListFileInfosResponse extends CMDefaultResponse
{
    private List<CMNetFolderFileInfo> fileList = new LinkedList<CMNetFolderFileInfo>();
    
    @Override
    public void readFromApiResult(String resultCode, Object resultValue) throws Exception
    {
        super.readFromApiResult(resultCode, resultValue);
        
        List<Object> varArray = (List<Object>) resultValue;

        // A null or empty result leaves fileList empty rather than null.
        if (varArray == null || varArray.isEmpty())
        {
            return;
        }
        
        for (Object obj : varArray)
        {
            // A non-map entry throws ClassCastException to the caller, and files read before it
            // remain in fileList.
            Map<String, Object> varMap = (Map<String, Object>) obj;
            
            CMNetFolderFileInfo file = new CMNetFolderFileInfo();
            file.readFromApiResult(varMap);
            fileList.add(file);
        }
    }

    public List<CMNetFolderFileInfo> getFileList()
    {
        return fileList;
    }
}
