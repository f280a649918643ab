/*
 * Holds the per-account counters and flags that a migration fills in, and adds them to the detail
 * message built by the parent result class. Counters start at zero and the account id at null.
 * addMailMigratedByteSize and incMigratedScheduledTaskCount let a worker build up totals as it
 * goes.
 */
package com.netease.hmail.server.migrate;

public class AccountMigrateResult extends AbstractMigrateResult {

    private String accountName;
    /**
     * Boxed so it can stay null until an id is set; in that case the detail message prints an
     * empty account_id.
     */
    private Long hmailAccountId;
    private int folderCount = 0;
    private int mailMigratedCount = 0;
    private long mailMigratedByteSize = 0;
    private int scheduledTaskCount = 0;
    private int migratedScheduledTaskCount = 0;
    private boolean remigrate =  false;
    
    /**
     * Kept for callers, but appendMigrateDetailMsg does not write it.
     */
    private long lastReceivedMailTime;

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public Long getHmailAccountId() {
        return hmailAccountId;
    }

    public void setHmailAccountId(Long hmailAccountId) {
        this.hmailAccountId = hmailAccountId;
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

    public long getMailMigratedByteSize() {
        return mailMigratedByteSize;
    }

    public void setMailMigratedByteSize(long mailMigratedByteSize) {
        this.mailMigratedByteSize = mailMigratedByteSize;
    }
    
    /**
     * Adds to the running total, so three mails of 100 bytes each give 300;
     * setMailMigratedByteSize replaces the total instead.
     */
    public void addMailMigratedByteSize(long mailSize) {
        mailMigratedByteSize += mailSize;
    }

    public int getMailMigratedCount() {
        return mailMigratedCount;
    }

    public void setMailMigratedCount(int mailMigrateCount) {
        this.mailMigratedCount = mailMigrateCount;
    }

    public int getScheduledTaskCount() {
        return scheduledTaskCount;
    }

    public void setScheduledTaskCount(int scheduledTaskCount) {
        this.scheduledTaskCount = scheduledTaskCount;
    }

    public int getMigratedScheduledTaskCount() {
        return migratedScheduledTaskCount;
    }

    public void setMigratedScheduledTaskCount(int migratedScheduledTaskCount) {
        this.migratedScheduledTaskCount = migratedScheduledTaskCount;
    }

    public void incMigratedScheduledTaskCount() {
        migratedScheduledTaskCount++;
    }
    /**
     * Appends after the parent's fields as comma-led key=value pairs, such as
     * ",account=a@x,remigrate=false,folder_count=2". mailMigratedCount appears as migrated_mail,
     * and lastReceivedMailTime is left out.
     */
    @Override
    protected void appendMigrateDetailMsg(StringBuilder sb){
        super.appendMigrateDetailMsg(sb);
        sb.append(",account=").append(accountName);
        sb.append(",account_id=").append(hmailAccountId == null ? "" : hmailAccountId.toString());
        sb.append(",remigrate=").append(remigrate);
        sb.append(",folder_count=").append(folderCount);
        sb.append(",migrated_mail=").append(mailMigratedCount);
        sb.append(",migrated_mail_size=").append(mailMigratedByteSize);
        sb.append(",scheduled_count=").append(scheduledTaskCount);
        sb.append(",migrated_scheduled_count=").append(migratedScheduledTaskCount);
        // Empty when there is no cause; a cause whose message is null is appended as the text null
        // by StringBuilder.
        sb.append(",failed_cause=").append(this.getCause() == null ? "" : this.getCause().getMessage());
    }

	public long getLastReceivedMailTime() {
		return lastReceivedMailTime;
	}

	public void setLastReceivedMailTime(long lastReceivedMailTime) {
		this.lastReceivedMailTime = lastReceivedMailTime;
	}
    
    
}
