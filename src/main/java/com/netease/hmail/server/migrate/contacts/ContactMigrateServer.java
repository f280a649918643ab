/*
 * Loads the config file named by the first argument and runs one ContactMigrateTask per regular
 * file in the configured index directory on a fixed-size thread pool. Each task is given the test
 * domain or the migrate domain, chosen by the config's test flag. A shutdown hook shares the task
 * list and sets the stop flag on each task created so far. The main thread checks the futures
 * every 20 seconds until all are done, then shuts down the pool and exits without reading any task
 * result.
 */
package com.netease.hmail.server.migrate.contacts;

import com.netease.hmail.server.migrate.MigrateConfig;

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

public class ContactMigrateServer {
	
	private static final Logger LOG = LoggerFactory.getLogger(ContactMigrateServer.class);	
	
	public static void main(String[] args) throws Exception {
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
		
		final List<ContactMigrateTask> tasks = new ArrayList<ContactMigrateTask>();
		// Runs only when the JVM shuts down. It raises each task's stop flag but does not
		// interrupt the pool threads.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				try {
					for(ContactMigrateTask task : tasks) {
						task.setStop(true);
					}
				} catch (Throwable e) {
					// do nothing...
				}
			}
		});
		
		List<Future<String>> taskResults = new LinkedList<Future<String>>();
		
		LOG.info("files number: {}", files.length);
		// Directory entries are logged but not submitted, so only plain files become tasks.
		for (File file : files) {
			LOG.info("list files :{}", file.getAbsolutePath());
			if (file.isFile()) {
				ContactMigrateTask task = new ContactMigrateTask();
				task.setIndexPath(file.getAbsolutePath());
				if (config.isTest()) 
					task.setMigrateDomainName(config.getTestDomainName());
				else 
					task.setMigrateDomainName(config.getMigrateDomainName());
				tasks.add(task);
				Future<String> result = workExecService.submit(task);
				taskResults.add(result);
			}
		}
		
		// Finished futures are removed on each pass, and the 20-second sleep keeps the check
		// cheap. The loop ends once every task is done.
		while(!taskResults.isEmpty()) {
			Iterator<Future<String>> iterFutrue = taskResults.iterator();

			while(iterFutrue.hasNext() ) {
				Future<String> ft = iterFutrue.next();
				if(!ft.isDone()) {
					continue;
				}

				iterFutrue.remove();
			}

			try {
				Thread.sleep(20000);
			} catch(InterruptedException e) {
				// do nothing..
			}
		}
		
		// No tasks are pending here. The explicit exit ends the JVM after the pool stops accepting
		// work.
		workExecService.shutdown();
		LOG.info("system exit");
		System.exit(0);
	}

	private static void useage() {
		System.out.println("usage: runmigrate.sh [config-file-path]");
	}	
}
