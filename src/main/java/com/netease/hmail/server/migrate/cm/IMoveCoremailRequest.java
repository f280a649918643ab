/*
 * Contract for a request with a function name, a URL form and an execute step.
 */
package com.netease.hmail.server.migrate.cm;

public interface IMoveCoremailRequest {

    String getFuncName();

    String toRequestURL();

    IMoveCoremailResponse execute() throws Exception;
}
