/*
 * Deletes the index entries listed in the files of one directory, using one thread per file. main
 * starts the index client, launches a DeleteTask for each regular file, then waits for all of them
 * before exiting. A shutdown hook shares the task list, so stopping the process asks every task to
 * finish its current line and then waits for it.
 */
package com.netease.hmail.server.migrate.mail.extract;

import com.netease.hmail.index.IndexClientManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeleteMigrateExtract {
    
    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        File[] files = dir.listFiles();
        // The index client must be ready before any task starts, because each deletion goes
        // through its shared instance.
        IndexClientManager.getInstance().initialize(null);
        final List<DeleteTask> tasks = new ArrayList<DeleteTask>();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    for (DeleteTask task : tasks) {
                        task.setStop(true);
                    }
                    for (DeleteTask task : tasks) {
                        task.join();
                    }
                }catch (Throwable t) {
                }
            }
        });
        for (File file : files) {
            if (file.isFile()) {
                DeleteTask task = new DeleteTask(file.getAbsolutePath());
                tasks.add(task);
                task.start();
            }
        }

        // i advances only once task i has ended; a 10-second join that times out, or an interrupt,
        // retries the same task.
        for (int i = 0; i < tasks.size(); ) {
            try {
                DeleteTask task = tasks.get(i);
                task.join(10000);
                if (task.isAlive()) {
                    continue;
                }
                i ++;
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        
        System.exit(0);
    }
    
}
