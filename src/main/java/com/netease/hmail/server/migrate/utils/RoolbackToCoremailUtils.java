/*
 * Rolls back each domain listed in a file by sending one rollback request per domain, then logs
 * the number of successes, the number of failures and the elapsed milliseconds. Domains come back
 * as a Set, so a domain repeated in the file is handled once.
 */
package com.netease.hmail.server.migrate.utils;

import com.netease.hmail.server.migrate.cm.RollbackToCoremailRequest;
import com.netease.hmail.server.migrate.cm.RollbackToCoremailResponse;

import java.io.IOException;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoolbackToCoremailUtils {
	private static final Logger LOG = LoggerFactory.getLogger(RoolbackToCoremailUtils.class);
	
	DomainUtils domainUtils = new DomainUtils();
	
	private void rollbackDomainToCoremail(String fileName)
			throws IOException, InterruptedException {
		Set<String> domainList = domainUtils.getDoaminsFromFile(fileName);
		
		LOG.info("[ROOLBACK_START] {} domain(s) ready to clean.", domainList.size());						

		// Timing covers only the request loop, not reading the file.
		long start = System.currentTimeMillis();
		int done = 0;
		int failed = 0;

		for (String domain : domainList) {
			LOG.info("[ROOLBACK_START] start rollback to coremail for domain[{}]",domain);
			try {
				RollbackToCoremailRequest request = new RollbackToCoremailRequest();
				request.setDomain(domain);
				RollbackToCoremailResponse response = (RollbackToCoremailResponse) request.execute();

				// A null response and a response not marked OK are both failures; only the second
				// carries a message to log.
				if (response == null) {
					LOG.info("[ROOLBACK_FAIL] change mail system to coremail failed, domain : {}",domain);
					failed++;
				} else if (!response.isResponseOk()) {
					LOG.info("[ROOLBACK_FAIL] change mail system to coremail failed, domain : {}, msg: {}",domain,response.getMsg());
					failed++;
				} else {
					LOG.info("[ROOLBACK_CHANGE:success] change mail system to coremail successed, domain : {}.",domain);
					// Counted only for an OK response, so done counts successful rollbacks.
					done++;
				}
			} catch (Exception e) {
				// Exceptions are counted as failures too.
				failed++;
				LOG.error("[ROOLBACK_FAIL] {}", e.getMessage());
			}
			
		}

		long end = System.currentTimeMillis();

		LOG.info("[ROOLBACK_END] rollback to coremail has finished in {} milliseconds: {} domain rollback successfully, {} domain rollback fail.",(end-start),done,failed);						
	}

	public static void main(String[] args) {
		try {
			RoolbackToCoremailUtils util = new RoolbackToCoremailUtils();
			// The file name is the first argument; with none, the index error is logged by the
			// catch below and System.exit is not reached.
			util.rollbackDomainToCoremail(args[0]);					
			System.exit(0);
		} catch(Exception e) {
			LOG.error("{}", e);
		}
	}
}
