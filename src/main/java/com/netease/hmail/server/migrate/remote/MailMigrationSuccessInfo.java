/*
 * Holds an account name, a source mail id and the resulting HMail mail id for one migrated mail.
 */
package com.netease.hmail.server.migrate.remote;

public class MailMigrationSuccessInfo {
	private String ac;
	private String cmId;
	private Long hmMid;
	public String getAc() {
		return ac;
	}
	public void setAc(String ac) {
		this.ac = ac;
	}
	public String getCmId() {
		return cmId;
	}
	public void setCmId(String cmId) {
		this.cmId = cmId;
	}
	public Long getHmMid() {
		return hmMid;
	}
	public void setHmMid(Long hmMid) {
		this.hmMid = hmMid;
	}
	
}
