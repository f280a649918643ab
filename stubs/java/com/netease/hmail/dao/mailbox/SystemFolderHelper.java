/*
 * Stand-in for the target mail server's data layer (its library cannot be had here): the system
 * folders every mailbox of the target store has (stub.TargetStore.SYSTEM_FOLDERS). They exist in
 * every mailbox, so each of them may also be addressed by its id alone (dynamic).
 */
package com.netease.hmail.dao.mailbox;

import stub.TargetStore;

public final class SystemFolderHelper {
    private SystemFolderHelper() {
    }

    public static boolean isSystemFolder(int folderId) {
        for (Object[] f : TargetStore.SYSTEM_FOLDERS) {
            if (((Integer) f[0]).intValue() == folderId) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDynamicFolder(int folderId) {
        return isSystemFolder(folderId);
    }

    public static Integer getSystemFolderId(String name) {
        for (Object[] f : TargetStore.SYSTEM_FOLDERS) {
            if (f[1].equals(name)) {
                return (Integer) f[0];
            }
        }
        return null;
    }
}
