/*
 * Turns the JSON reply of a paged directory listing into a response holding the reply code and, on
 * success, the result.dir object bound to DirectoryFiles.
 */
package com.netease.hmail.server.migrate.netfs.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.server.migrate.netfs.data.DirectoryFiles;

/**
 * 
 * 分页查询目录下文件信息，返回结果类
 */
public class NetFSGetDirFilesPagedResponse extends NetFSDefaultResponse {
    
    private DirectoryFiles dir;
    
    public NetFSGetDirFilesPagedResponse(String jsonStr) {
        JSONObject response = JSON.parseObject(jsonStr);
        code = response.getString("code");
        
        JSONObject result = response.getJSONObject("result");
        if(isResponseOk()) {
            JSONObject dirObj = result.getJSONObject("dir");
            // The dir node is written back to text and parsed again so fastjson binds it to
            // DirectoryFiles; when isResponseOk is false, dir stays null.
            dir = JSON.parseObject(dirObj.toJSONString(),DirectoryFiles.class); 
        }
    }
    
    public DirectoryFiles getDir() {
        return dir;
    }
}
