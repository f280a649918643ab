/*
 * Runs the net-disk file migration. It reads the configuration file named by the first argument,
 * creates one NetFileMigrateTask per regular file in the configured index directory, and runs the
 * tasks on a fixed-size thread pool. main then polls the tasks' futures until all have finished
 * and exits with status 1 if any of them threw. The shutdown hook shares the task list and only
 * sets each task's stop flag.
 */
package com.netease.hmail.server.migrate.netfile;

import com.netease.hmail.server.migrate.MigrateConfig;
import com.netease.hmail.server.migrate.SysConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetFileMigrateServer {

    private static final Logger LOG = LoggerFactory.getLogger(NetFileMigrateServer.class);
    
    public static void main(String[] args) {
        if(args.length == 0){
            useage();
            return;
        }
        
        LOG.info("start migrate service.");

        MigrateConfig config = new MigrateConfig(args[0]);
        config.init();
        // The net-disk server's URLs (netdisk-*-url) are settings of the same file.
        SysConfig.init(args[0]);
        
        // The pool size comes from the configuration, so at most that many list files are
        // processed at once while the rest wait in the queue.
        ExecutorService workExecService = Executors.newFixedThreadPool(config.getWorkerPoolSize());

        File dir = new File(config.getIndexPath());
        File[] files = dir.listFiles();

        final List<NetFileMigrateTask> tasks = new ArrayList<NetFileMigrateTask>();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    for (NetFileMigrateTask task : tasks) {
                        task.setStop(true);
                    }
                }catch (Throwable t) {
                }
            }
        });
        
        List<Future<String>> taskResults = new LinkedList<Future<String>>();

        for (File file : files) {
            if(file.isFile()){
                NetFileMigrateTask task = new NetFileMigrateTask(file.getAbsolutePath());

                // In test mode the tasks migrate into the configured test domain instead of the
                // migration domain.
                if(config.isTest()){
                    task.setMigrateDomainName(config.getTestDomainName());
                }else{
                    task.setMigrateDomainName(config.getMigrateDomainName());
                }

                tasks.add(task);
                // 设置网盘信息文件路径
                task.setNetfolderInfoFile(config.getNetfolderInfoPath());
                Future<String> result = workExecService.submit(task);
                taskResults.add(result);
            }
        }

        // 等待所有的任务执行完成
        boolean failed = false;
        // Each pass removes finished futures and checks their outcome, then sleeps 20 seconds.
        // Exit therefore comes up to 20 seconds after the last task ends, even when all tasks
        // finish in the first pass.
        while(!taskResults.isEmpty()){
            Iterator<Future<String>> iterFutrue = taskResults.iterator();
            while(iterFutrue.hasNext()){
                Future<String> ft = iterFutrue.next();
                if(!ft.isDone()){
                    continue;
                }
                // 将完成的任务踢出列表
                iterFutrue.remove();
                try {
                    // get rethrows a task's exception wrapped in an ExecutionException, which
                    // marks the run as failed without stopping the other tasks.
                    ft.get();
                } catch (Exception e) {
                    LOG.error("migrate task failed.", e);
                    failed = true;
                }
            }
            try {
                Thread.sleep(20*1000);
            } catch (InterruptedException e) {
                // ignore
            }
        }

        // shutdown work thread
        workExecService.shutdown();
        LOG.info("system exit");

        // System.exit also runs the shutdown hook, which then sets stop on tasks that have already
        // finished.
        System.exit(failed ? 1 : 0);
    }

    private static void useage(){
        System.out.println("usage: runmigrate.sh [config-file-path]");
    }

}
