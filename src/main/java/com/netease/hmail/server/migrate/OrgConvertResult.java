/*
 * Tracks an organisation conversion: its id, the domains converted, and running totals of mail
 * count and size, with success set explicitly.
 */
package com.netease.hmail.server.migrate;

import java.util.ArrayList;
import java.util.List;

public class OrgConvertResult extends AbstractMigrateResult{
	
	private Long org_id;
	private List<String> domainList = new ArrayList<String>();
	private int migrateMails = 0;
	private long migrateMailsSize = 0;
	private boolean success = false;

	public Long getOrg_id() {
		return org_id;
	}

	public void setOrg_id(Long org_id) {
		this.org_id = org_id;
	}

	public List<String> getDomainList() {
		return domainList;
	}

	public void setDomainList(List<String> domainArrayList) {
		this.domainList = domainArrayList;
	}
	
	public void addDomain(String domain){
		this.domainList.add(domain);
	}
	
	/**
	 * Counts list entries, so a domain added twice counts twice.
	 */
	public int getConvertedDomainNum(){
		return this.domainList.size();
	}
	
	/**
	 * Returns the new running total: adding 5 and then 3 returns 5, then 8.
	 */
	public int addMigrateMails(int delta){
		migrateMails += delta;
		return migrateMails;
	}
	
	public long addMigrateMailsSize(long delta){
		migrateMailsSize += delta;
		return migrateMailsSize;
	}

	public int getMigrateMails() {
		return migrateMails;
	}
	
	public void setMigrateMails(int migrateMails) {
		this.migrateMails = migrateMails;
	}

	public long getMigrateMailsSize() {
		return migrateMailsSize;
	}

	public void setMigrateMailsSize(long migrateMailsSize) {
		this.migrateMailsSize = migrateMailsSize;
	}

	/**
	 * Returns only the flag set through setSuccess and ignores whatever the parent class would
	 * report; it stays false until it is set.
	 */
	@Override
	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}
	
}
