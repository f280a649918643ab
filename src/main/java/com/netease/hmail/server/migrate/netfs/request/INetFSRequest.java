/*
 * Contract for one NetFS server call: operation name, full request URL, and an execute step that
 * returns the parsed reply.
 */
package com.netease.hmail.server.migrate.netfs.request;

public interface INetFSRequest {
	public String getFuncName();

	public String toReqURL();

	public INetFSResponse execute() throws Exception;
}
