/*
 * Records how one mail's migration ended: its source and target ids, its arrival time, whether it
 * was skipped or is a scheduled task, and its success flag or failure cause.
 */
package com.netease.hmail.server.migrate;

public class MailMigrateResult {
    private String cmId = null;
    private String cmMid = null;
    private Long hmailMailId = null;
    private long mailArrivalTime = 0;
    private boolean skipMigrate = false;
    private boolean migrateSuccess = false;
    /**
     * Null means no failure was recorded; any non-null value overrides the success flag.
     */
    private Throwable failedCause = null;
    private boolean isScheduleTask = false;
	
    public boolean isSkipMigrate() {
        return skipMigrate;
    }

    public void setSkipMigrate(boolean skipMigrate) {
        this.skipMigrate = skipMigrate;
    }

    /**
     * Success needs both the flag and no failure cause. Calling setMigrateSuccess(true) and then
     * setFailedCause(e) reads as false, and setting the cause back to null makes it true again.
     */
    public boolean isMigrateSuccess() {
        return migrateSuccess && failedCause == null;
    }

    public void setMigrateSuccess(boolean migrateSuccess) {
        this.migrateSuccess = migrateSuccess;
    }

    public Throwable getFailedCause() {
        return failedCause;
    }

    public void setFailedCause(Throwable failedCause) {
        this.failedCause = failedCause;
    }

    public String getCmMid() {
        return cmMid;
    }

    public void setCmMid(String cmMid) {
        this.cmMid = cmMid;
    }

    public Long getHmailMailId() {
        return hmailMailId;
    }

    public void setHmailMailId(Long hmailMailId) {
        this.hmailMailId = hmailMailId;
    }
    
    

    public long getMailArrivalTime() {
        return mailArrivalTime;
    }

    public void setMailArrivalTime(long mailArrivalTime) {
        this.mailArrivalTime = mailArrivalTime;
    }

    public boolean isScheduleTask() {
        return isScheduleTask;
    }

    public void setScheduleTask(boolean isScheduleTask) {
        this.isScheduleTask = isScheduleTask;
    }

	public String getCmId() {
		return cmId;
	}

	public void setCmId(String cmId) {
		this.cmId = cmId;
	}
    
}
