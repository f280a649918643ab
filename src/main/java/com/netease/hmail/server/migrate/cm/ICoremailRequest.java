/*
 * Contract for a request naming its API function and building its parameter object.
 */
package com.netease.hmail.server.migrate.cm;

public interface ICoremailRequest {

    String getFuncName();

    Object toApiParam() throws Exception;
}
