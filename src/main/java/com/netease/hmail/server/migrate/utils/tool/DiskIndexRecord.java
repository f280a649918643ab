package com.netease.hmail.server.migrate.utils.tool;

/**
 * One net-disk file of an account, as BaseDiskIndexGenerator collects it and Tool.flushDiskIndex
 * writes it: a null folder name or a time of -1 leaves that column out.
 */
public class DiskIndexRecord {
    private String accountName;
    private String fileName;
    private String filePath;
    private String folderName;
    private long createTime;
    private long modifyTime;

    public DiskIndexRecord(String accountName, String fileName, String filePath, String folderName,
            long createTime, long modifyTime) {
        this.accountName = accountName;
        this.fileName = fileName;
        this.filePath = filePath;
        this.folderName = folderName;
        this.createTime = createTime;
        this.modifyTime = modifyTime;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFolderName() {
        return folderName;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getModifyTime() {
        return modifyTime;
    }
}
