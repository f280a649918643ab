/*
 * Checked exception carrying a string code. migrateMail rethrows it unwrapped, and readMailData
 * throws it with CONITNUE_CODE when a mail stays unreadable after retries.
 */
package com.netease.hmail.server.migrate.remote;

/**
 * 异常结果
 */
public class MigarateMailException extends Exception{
	private static final long serialVersionUID = 1L;
	public static String CONITNUE_CODE = "continue";
	String code;
	public MigarateMailException(String code){
		this.code = code;
	}
	public MigarateMailException(String code, String message){
		super(message);
		this.code = code;
	}
	public MigarateMailException(String code, Throwable t){
		super(t);
		this.code = code;
	}
	public String getCode() {
		return code;
	}
	
	
}
