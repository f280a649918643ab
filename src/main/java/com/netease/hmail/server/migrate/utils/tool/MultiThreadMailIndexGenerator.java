/*
 * Splits the account directories into threadCount contiguous slices and indexes each slice on its
 * own pool thread. Each slice writes a separate numbered output file instead of one shared file.
 * generateMailIndex builds one GenerateMailIndexTask per slice, shuts the pool down, waits for it,
 * and then rethrows a failure recorded by a task. The tasks read the generator's time window and
 * encode flags and call its getMailIndexRecord concurrently, so subclass implementations must
 * tolerate calls from several threads at once.
 */
package com.netease.hmail.server.migrate.utils.tool;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MultiThreadMailIndexGenerator extends BaseMailIndexGenerator{
    
    public static final Logger LOG = LoggerFactory.getLogger(MultiThreadMailIndexGenerator.class);
    
    /**
     * Sets both the pool size and the number of slices; it must be at least 1, since
     * Executors.newFixedThreadPool rejects 0.
     */
    public int threadCount = 21;
    /** The last failure of a task, thrown by generateMailIndex once every task has ended. */
    private volatile Exception taskFailure;
    /**
     * 将所有账户路径分给多个线程，各自生成邮件索引文件
     * @throws Exception 
     */
    @Override
    public void generateMailIndex() throws Exception {
        List<String> accountDirs = findAccountDir();
        
        int totalCount = accountDirs.size();
        LOG.info(" total account size: {}", totalCount);

        // page is the index of the last task, so threadCount tasks are created.
        int page = threadCount - 1; 
        // 向上取整，保证余下的账户也被分配
        int sizePerPage = (totalCount + threadCount - 1)/threadCount; 
        
        ExecutorService executorService = Executors.newFixedThreadPool(threadCount);

        // e.g. 100 accounts and 21 threads give sizePerPage (100 + 20) / 21 = 5. Tasks 0 to 19
        // then take five accounts each, and task 20 gets start 100, end 105 and an empty list.
        // With no accounts sizePerPage is 0 and every task is empty.
        for (int num = 0; num <= page; num++) {
            List<String> dirs = new ArrayList<String>();
            int start = num * sizePerPage;
            int end = (num + 1) * sizePerPage;
            
            int i = start;
            for (i = start; i < end; i++) {
                // The bound check keeps the last slices from reading past the end of the list.
                if (i < totalCount) {
                    dirs.add(accountDirs.get(i));
                }
            }
            
            // i equals end here, so the logged end is exclusive and may exceed totalCount.
            LOG.info("num:{}, start: {}, end: {}", num, start, i);           
            GenerateMailIndexTask task = new GenerateMailIndexTask(num, dirs);
            executorService.execute(task);
        }
        
        
        executorService.shutdown();
        // Waits at most 24 hours (86400 seconds) for the tasks to finish.
        executorService.awaitTermination(24 * 60 * 60, TimeUnit.SECONDS);
        if (taskFailure != null) {
            throw taskFailure;
        }

             
    }

    class GenerateMailIndexTask implements Runnable {        
        public int number;
        public List<String> accountDirs;
        
        public GenerateMailIndexTask(int number, List<String> accountDirs) {
            this.number = number;
            this.accountDirs = accountDirs;
        }
         
        @Override
        public void run() {
            try {
                LOG.info("[Thread {}] process  accountDirs size: {}", number, accountDirs.size());
                // An empty slice opens no file, so task 20 in the example above writes nothing.
                if (accountDirs != null && accountDirs.size() > 0) {
                    BufferedWriter bw = null;
                    if (startTime == -1 && endTime == -1) {
                        // Each task writes its own file, e.g. mail.index.3 or mail.index.0_1000.3,
                        // so no writer is shared between threads.
                        bw =  new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputMailIndex + "." + number),"UTF-8"));
                    } else {
                        bw =  new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputMailIndex + "." + startTime + "_" + endTime + "." + number),"UTF-8"));    
                    }
                    int j = 0;
                    try {
                    for (String dir : accountDirs) {
                        // The account name is the last "/"-separated segment, whatever the
                        // platform separator.
                        String[] arr = dir.split("/");            
                        List<MailIndexRecord> list = getMailIndexRecord(arr[arr.length -1], dir);   
                        LOG.info("[generateMailIndex#{} {}/{}]  size: {},account: {}, path: {}", number, j++, accountDirs.size(), list.size(), arr[arr.length -1], dir);
                        if (list != null && list.size() > 0) {                            
                            for (MailIndexRecord record : list) {     
                                if (startTime == -1 && endTime == -1) {
                                    Tool.flushMailIndex(record, bw, encodeFolder, encodeFilePath);
                                } else {
                                    Tool.flushMailIndex(record, startTime, endTime, bw, encodeFolder, encodeFilePath);
                                }                                                 
                               
                                
                            }
                        }
                       
                   }
                    } finally {
                        // Closes this task's file even when an account fails.
                        bw.close();
                    }
                }

            } catch (Exception e) {
                // Any exception ends this task's remaining accounts. Other tasks keep running,
                // and generateMailIndex throws it when they are done.
                LOG.error("thread " + number, e);
                taskFailure = e;
            }
        }
    }
}
