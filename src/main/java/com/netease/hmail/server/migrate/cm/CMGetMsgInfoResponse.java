package com.netease.hmail.server.migrate.cm;

import java.util.List;
import java.util.Map;

/**
 * The answer to CMGetMsgInfoRequest (mbox:getMessageInfos): one map per message asked for, in the
 * form of a message list, with the result code.
 */
public class CMGetMsgInfoResponse extends CMListMessageResponse {

    public List<Map> getMsgInfoList() {
        return mailList;
    }
}
