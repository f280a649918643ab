/*
 * Contract for a request that renders itself as a CGI parameter string.
 */
package com.netease.hmail.server.migrate.cm;

public interface ICoremailHttpGetRequest {

    String toCgiParam() throws Exception;
}
