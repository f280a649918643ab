/*
 * Collects per-domain totals, a skip flag with its reason, and the last account failure, and
 * decides domain success from them. A skipped domain counts as successful. Otherwise success needs
 * both the parent's success and every account migrated. The ready-to-convert flag is stored for
 * callers but is not logged.
 */
package com.netease.hmail.server.migrate;

public class DomainMigrateResult extends AbstractMigrateResult {

    private String domainName;
    private int accountTotalCount = 0;
    private int accountMigratedCount = 0;
    private int mailMigratedCount = 0;
    private long totalMailMigratedByteSize = 0;
    private boolean containRemigratedAccount = false;
    private boolean skipMigrate = false;
    private String skipCause = null;
    /**
     * Holds only the most recent failure text; each set replaces the earlier one.
     */
    private String latestAccountMigrateFailCause = null;
    private boolean readyToConvertMailSys = false;
    
    public void setIfReadyToChangeSystem(boolean readyToConvertMailSys){
    	this.readyToConvertMailSys = readyToConvertMailSys;
    }
    
    public boolean getIfReadyToChangeSystem(){
    	return this.readyToConvertMailSys;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public int getAccountTotalCount() {
        return accountTotalCount;
    }

    public void setAccountTotalCount(int accountTotalCount) {
        this.accountTotalCount = accountTotalCount;
    }

    public int getAccountMigratedCount() {
        return accountMigratedCount;
    }

    public void setAccountMigratedCount(int accountMigratedCount) {
        this.accountMigratedCount = accountMigratedCount;
    }
    
    /**
     * Each call counts one more migrated account toward the match with accountTotalCount that
     * isSuccess checks.
     */
    public void incAccountMigratedCount(){
        this.accountMigratedCount++;
    }

    public int getMailMigratedCount() {
        return mailMigratedCount;
    }

    public void setMailMigratedCount(int mailMigratedCount) {
        this.mailMigratedCount = mailMigratedCount;
    }

    public long getTotalMailMigratedByteSize() {
        return totalMailMigratedByteSize;
    }

    public void setTotalMailMigratedByteSize(long totalMailMigratedByteSize) {
        this.totalMailMigratedByteSize = totalMailMigratedByteSize;
    }

    public boolean isContainRemigratedAccount() {
        return containRemigratedAccount;
    }

    public void setContainRemigratedAccount(boolean containRemigratedAccount) {
        this.containRemigratedAccount = containRemigratedAccount;
    }

    /**
     * The skip flag wins over whatever the parent reports. Otherwise, for example with 10 accounts
     * of which 9 migrated, the parent may report success yet this returns false; it returns true
     * only when the two counts are equal.
     */
    @Override
    public boolean isSuccess() {
        if(isSkipMigrate()) return true;
        if (super.isSuccess()) {
            // This is exact equality: a migrated count above the total also returns false.
            return accountTotalCount == accountMigratedCount;
        }
        return false;
    }

    public boolean isSkipMigrate() {
        return skipMigrate;
    }

    public void setSkipMigrate(boolean skipMigrate) {
        this.skipMigrate = skipMigrate;
    }

    public String getSkipCause() {
        return skipCause;
    }

    public void setSkipCause(String skipCause) {
        this.skipCause = skipCause;
    }

    public String getLatestAccountMigrateFailCause() {
        return latestAccountMigrateFailCause;
    }

    public void setLatestAccountMigrateFailCause(String latestAccountMigrateFailCause) {
        this.latestAccountMigrateFailCause = latestAccountMigrateFailCause;
    }
    
    /**
     * Appends after the parent's fields. mailMigratedCount is not included, and a null skip_cause
     * or latest_account_fail_cause prints as the text null.
     */
    @Override
    protected void appendMigrateDetailMsg(StringBuilder sb){
        super.appendMigrateDetailMsg(sb);
        sb.append(",domain=").append(this.domainName);
        sb.append(",total_account=").append(this.accountTotalCount);
        sb.append(",migrated_account=").append(this.accountMigratedCount);
        sb.append(",migrated_mail_size=").append(this.totalMailMigratedByteSize);
        sb.append(",contain_remigrate_account=").append(this.containRemigratedAccount);
        sb.append(",skip_migrate=").append(this.skipMigrate);
        sb.append(",skip_cause=").append(this.skipCause);
        sb.append(",latest_account_fail_cause=").append(this.latestAccountMigrateFailCause);
    }
    
}
