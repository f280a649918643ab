package com.netease.hmail.server.migrate;

/**
 * Totals of one account's net-disk migration: folders met and created, files listed and uploaded.
 */
public class NetFileMigrateResult extends AbstractMigrateResult {

    private String account;
    private boolean remigrate = false;
    private int folderCount = 0;
    private int folderMigratedCount = 0;
    private int fileCount = 0;
    private int fileMigragtedCount = 0;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public boolean isRemigrate() {
        return remigrate;
    }

    public void setRemigrate(boolean remigrate) {
        this.remigrate = remigrate;
    }

    public int getFolderCount() {
        return folderCount;
    }

    public void setFolderCount(int folderCount) {
        this.folderCount = folderCount;
    }

    public int getFolderMigratedCount() {
        return folderMigratedCount;
    }

    public void setFolderMigratedCount(int folderMigratedCount) {
        this.folderMigratedCount = folderMigratedCount;
    }

    public int getFileCount() {
        return fileCount;
    }

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }

    public int getFileMigragtedCount() {
        return fileMigragtedCount;
    }

    public void setFileMigragtedCount(int fileMigragtedCount) {
        this.fileMigragtedCount = fileMigragtedCount;
    }

    @Override
    protected void appendMigrateDetailMsg(StringBuilder sb) {
        super.appendMigrateDetailMsg(sb);
        sb.append(",account=").append(account);
        sb.append(",remigrate=").append(remigrate);
        sb.append(",folder_count=").append(folderCount);
        sb.append(",migrated_folder=").append(folderMigratedCount);
        sb.append(",file_count=").append(fileCount);
        sb.append(",migrated_file=").append(fileMigragtedCount);
        sb.append(",failed_cause=").append(this.getCause() == null ? "" : this.getCause().getMessage());
    }
}
