/*
 * Carries only a status code: setSueccess stores "200" and setFailure stores "400" in the
 * inherited field.
 */
package com.netease.hmail.server.migrate.cm;

public class MigrateArchiveResponse extends MoveCoremailDefaultResponse {

	public MigrateArchiveResponse() {

	}

	public void setSueccess() {
		super.code = "200";
	}

	public void setFailure() {
		super.code = "400";
	}
}
