/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.mailbox;

import java.util.EnumMap;
import java.util.Map;

/** Which folder each kind of unwanted mail goes to. */
public class AntiSpamFolderMap {
    /** The kinds of unwanted mail. */
    public enum SPAM_TYPE {
        SUBSCRIBE, ADVERTISEMENT, SPAM
    }

    private final Map<SPAM_TYPE, Integer> type2Folder = new EnumMap<SPAM_TYPE, Integer>(SPAM_TYPE.class);

    public void setType2Folder(SPAM_TYPE type, int folderId) {
        type2Folder.put(type, folderId);
    }

    public Map<SPAM_TYPE, Integer> getType2Folder() {
        return type2Folder;
    }
}
