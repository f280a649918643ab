/*
 * Contract for an object that supplies itself as an API parameter value.
 */
package com.netease.hmail.server.migrate.cm;

public interface ICoremailApiParam {

    Object getAsParamsObj();
}
