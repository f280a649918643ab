/*
 * Defines migration tasks as Callables that return a String, and gives every implementer three
 * shared loggers: one each for skipped, error and success entries.
 */
package com.netease.hmail.server.migrate;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface IMigrateTask extends Callable<String>{
    public static final Logger SKIP_LOG = LoggerFactory.getLogger("com.netease.hmail.server.imigrate.SKIP");
    public static final Logger ERROR_LOG = LoggerFactory.getLogger("com.netease.hmail.server.imigrate.ERROR");
    public static final Logger SUCCESS_LOG = LoggerFactory.getLogger("com.netease.hmail.server.imigrate.SUCCESS");
}
