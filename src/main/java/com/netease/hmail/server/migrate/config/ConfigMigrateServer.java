/*
 * Loads the config file given as the first argument and submits one ConfigMigrateTask to a
 * fixed-size thread pool for each regular file in the configured index directory. Each task gets
 * the test domain or the migrate domain, depending on the config's test flag. A shutdown hook
 * shares the task list and sets the stop flag on every task created, so running tasks end at their
 * next line. The main thread polls the futures every 20 seconds until all are done, ignores their
 * results, and then exits the JVM.
 */
package com.netease.hmail.server.migrate.config;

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

public class ConfigMigrateServer {
	
	private static final Logger LOG = LoggerFactory.getLogger(ConfigMigrateServer.class);	
	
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
		
		final List<ConfigMigrateTask> tasks = new ArrayList<ConfigMigrateTask>();
		// The hook runs only on JVM shutdown. Stopping a task only ends its read loop; it does not
		// interrupt the thread.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				try {
					for(ConfigMigrateTask task : tasks) {
						task.setStop(true);
					}
				} catch (Throwable e) {
					// do nothing...
				}
			}
		});
		
		List<Future<String>> taskResults = new LinkedList<Future<String>>();
		
		LOG.info("files number: {}", files.length);
		// Subdirectories are listed in the log but skipped, so only plain files become tasks.
		for (File file : files) {
			LOG.info("list files :{}", file.getAbsolutePath());
			if (file.isFile()) {
				ConfigMigrateTask task = new ConfigMigrateTask();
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
		
		// Done futures are removed until none remain. A task whose call() returned null after a
		// failure still counts as done.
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
		
		// All futures are done by this point, so shutdown only releases the pool threads before
		// the explicit exit.
		workExecService.shutdown();
		LOG.info("system exit");
		System.exit(0);
	}

	private static void useage() {
		System.out.println("usage: runmigrate.sh [config-file-path]");
	}	
}
