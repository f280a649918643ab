/*
 * Command-line entry point that reads a MigrateConfig from the path in the first argument. It
 * creates one MailMigrateTask for each regular file in the configured index directory, sets it up
 * from the config, and submits it to a fixed thread pool whose size comes from the config. The
 * main thread checks the futures every 20 seconds until all are done, then shuts down the pool and
 * exits the JVM. A shutdown hook asks every registered task to stop if the JVM is terminated
 * first.
 */
package com.netease.hmail.server.migrate.mail;

import com.netease.hmail.server.migrate.MigrateConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailMigrateServer {
    private static final Logger LOG = LoggerFactory.getLogger(MailMigrateServer.class);
    public static Set<String> migratedSet = new HashSet<>();

    public static void main(String[] args) {
        if (args.length == 0) {
            useage();
            return;
        }
        LOG.info("start migrate service.");
        MigrateConfig config = new MigrateConfig(args[0]);
        config.init();
        ExecutorService workExecService = Executors.newFixedThreadPool(config.getWorkerPoolSize());
        File dir = new File(config.getIndexPath());
        File[] files = dir.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read. The pool is
        // shut down here so its threads do not keep the JVM alive.
        if (files == null) {
            LOG.error("index path is not a readable directory: " + dir.getAbsolutePath());
            workExecService.shutdown();
            return;
        }
        // A copy-on-write list lets the shutdown hook iterate while the loop below is still adding
        // tasks, without ConcurrentModificationException.
        final List<MailMigrateTask> tasks = new CopyOnWriteArrayList<>();
        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            public void run()
            {
                try
                {
                    for (MailMigrateTask task : tasks)
                    {
                        task.setStop(true);
                    }
                }
                catch (Throwable t)
                {
                }
            }
        });
        List<Future<String>> taskResults = new LinkedList<Future<String>>();
        for(File file : files) {
            // Subdirectories are skipped; only the top level of the index directory is scanned.
            if(file.isFile()) {
                MailMigrateTask task = new MailMigrateTask(file.getAbsolutePath());
                // In test mode the task gets the test domain and the test flag; otherwise it gets
                // the migrate domain and the flag is left unset.
                if(config.isTest()) {
                    task.setMigrateDomainName(config.getTestDomainName());
                    task.setInTestMode(true);
                } else {
                    task.setMigrateDomainName(config.getMigrateDomainName());
                }
                task.setFolderMapping(config.getFidMapping());
                task.setEmlPrefix(config.getEmlPath());
                task.setMigrateToFolderName(config.getMigrateToFolderName());
                task.setFilePathEncoded(config.isFilePathEncoded());
                task.setFolderEncoded(config.isFolderEncoded());
                task.setParseEmlPath(config.isParseEmlPath());
                tasks.add(task);
                Future<String> result = workExecService.submit(task);
                taskResults.add(result);
            }
        }
        // Only finished futures are removed, and get is never called, so a task's result or thrown
        // exception is not read here. With three files and two done on the first pass, one future
        // remains and is checked again after the sleep.
        while(!taskResults.isEmpty()) {
            Iterator<Future<String>> iterFutrue  = taskResults.iterator();
            while(iterFutrue.hasNext()) {
                Future<String> ft = iterFutrue.next();
                if(!ft.isDone()) {
                    continue;
                }
                iterFutrue.remove();
            }
            try {
                // Because of this 20-second pause, exit can come up to 20 seconds after the last
                // task ends.
                Thread.sleep(20000);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        workExecService.shutdown();
        LOG.info("system exit");
        // The exit status is 0 whatever the tasks returned.
        System.exit(0);
    }

    private static void useage() {
        System.out.println("usage: runmigrate.sh [config-file-path]");
    }
}
