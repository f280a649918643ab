package com.netease.hmail.server.migrate.netfs.data;

/**
 * Per-user file-space usage and quotas, identified by key. Every numeric field starts at 0, so a
 * value never set reads as zero rather than unknown. Byte sizes are long and counts are int.
 */
public class NFUserFileConfig {

	private String key;

	private long fszm = 0; // file total size in byte unit
	private int fsnm = 0; // file number
	
	private int rnm = 0; // object number in recycle bin
	
	private int d = 0; // directories
	
	
	
	private long szm = 0; // disk capacity quota
	private int dsnm = 0; // resource number quota
	
	
	private long sfszm = 0; // file size quota for shared
	private int sfsnm = 0; // file number quota for shared
	
	private int dym = 0; //day count
	private int fnlm = 0; // name length
	
	
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public long getFszm() {
		return fszm;
	}

	public void setFszm(long fszm) {
		this.fszm = fszm;
	}

	public int getFsnm() {
		return fsnm;
	}

	public void setFsnm(int fsnm) {
		this.fsnm = fsnm;
	}

	public int getRnm() {
		return rnm;
	}

	public void setRnm(int rnm) {
		this.rnm = rnm;
	}

	public int getD() {
		return d;
	}

	public void setD(int d) {
		this.d = d;
	}

	public long getSzm() {
		return szm;
	}

	public void setSzm(long szm) {
		this.szm = szm;
	}

	public int getDsnm() {
		return dsnm;
	}

	public void setDsnm(int dsnm) {
		this.dsnm = dsnm;
	}

	public long getSfszm() {
		return sfszm;
	}

	public void setSfszm(long sfszm) {
		this.sfszm = sfszm;
	}

	public int getSfsnm() {
		return sfsnm;
	}

	public void setSfsnm(int sfsnm) {
		this.sfsnm = sfsnm;
	}

	public int getDym() {
		return dym;
	}

	public void setDym(int dym) {
		this.dym = dym;
	}

	public int getFnlm() {
		return fnlm;
	}

	public void setFnlm(int fnlm) {
		this.fnlm = fnlm;
	}
	
	
	
}
