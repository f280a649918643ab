/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.archive;

/** Whether an account's mails are archived. */
public class ArchiveAccountRecord {
    /** The archive states, by their code in archiveType. */
    public enum ArchiveType {
        CLOSED(0), ARCHIVE(1);

        private final int value;

        ArchiveType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static boolean isArchive(int type) {
            return type == ARCHIVE.value;
        }
    }

    private int archiveType;

    public int getArchiveType() {
        return archiveType;
    }

    public void setArchiveType(int archiveType) {
        this.archiveType = archiveType;
    }
}
