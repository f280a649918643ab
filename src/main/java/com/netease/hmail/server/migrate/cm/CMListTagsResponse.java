/*
 * Parses the result of the mbox:listTags call into a list of tag lists. The base class reads the
 * result code first, then each non-null entry of the result array is kept as one list, in array
 * order.
 */
package com.netease.hmail.server.migrate.cm;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CMListTagsResponse extends CMDefaultResponse{
    private static final Logger LOG = LoggerFactory.getLogger(CMListTagsResponse.class);
    
    /**
     * Starts empty and is only appended to, so getTags returns an empty list when the result is
     * null or cannot be read.
     */
    private List<List> tags = new LinkedList<List>();
    

    @Override
    public void readFromApiResult(String resultCode, Object resultValue) throws Exception {
        super.readFromApiResult(resultCode, resultValue);
        // A null result, a non-list result or a non-list entry is only logged. Entries added
        // before the failure stay in tags, and the exception never reaches the caller.
        try{
            List<Object> varArray = (List<Object>)resultValue;

            for (Object msgTagObj : varArray) {
                List msgTagArray = (List) msgTagObj;
                if (msgTagArray != null) {
                    tags.add(msgTagArray);
                }
            }
        }catch(Exception ex){
            LOG.warn("read result failed, func='{}', cause={}", "mbox:listTags", ex);
        }
    }

    
    /**
     * 成功时，只返回msgTag的List
     * 比如 Array<List<String>>
     * 
     * [
     *    [列表],
     *    [列表],
     * ]
     */
    public List<List> getTags() {
        return tags;
    }


}
