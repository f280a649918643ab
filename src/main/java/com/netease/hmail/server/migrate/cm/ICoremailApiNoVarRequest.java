package com.netease.hmail.server.migrate.cm;

/**
 * 该类的实现类无需传递参数到api中
 */
public interface ICoremailApiNoVarRequest {

}
