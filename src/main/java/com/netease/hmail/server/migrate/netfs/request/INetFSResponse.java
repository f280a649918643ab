/*
 * Exposes a reply's status code and whether it counts as full or partial success.
 */
package com.netease.hmail.server.migrate.netfs.request;

public interface INetFSResponse {
	public String getCode();

	public boolean isResponseOk();
	
	public boolean isPartialOk();
}
