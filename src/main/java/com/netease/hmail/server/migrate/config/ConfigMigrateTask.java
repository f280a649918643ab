/*
 * Reads one UTF-8 index file line by line and adds each listed address to the black list or white
 * list of the matching account in the migrate domain. The constructor initializes the service
 * factory and takes the mailbox and account services. The index path and domain must be set before
 * the executor runs call(). Malformed lines, unknown accounts and bad flags are logged and
 * skipped. An exception on one line does not abort the file. The volatile stop flag, set from
 * another thread, ends the loop before the next line.
 */
package com.netease.hmail.server.migrate.config;

import com.netease.hmail.dao.AccountService;
import com.netease.hmail.dao.MailboxService;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.dao.account.Account;
import com.netease.hmail.server.migrate.IMigrateTask;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigMigrateTask implements IMigrateTask {

	private static final Logger LOG = LoggerFactory.getLogger(ConfigMigrateTask.class);
	
	private String indexPath;
	private String migrateDomainName = null;
	
	private MailboxService mbSrv = null;
	private AccountService acctSrv = null;
	
	/**
	 * Volatile, so a write from the shutdown hook thread is seen by the worker's loop.
	 */
	private volatile boolean stop = false;
	
	public boolean isStop() {
		return stop;
	}

	public void setStop(boolean stop) {
		this.stop = stop;
	}
	
	public String getIndexPath() {
		return indexPath;
	}

	public void setIndexPath(String indexPath) {
		this.indexPath = indexPath;
	}

	
	public String getMigrateDomainName() {
		return migrateDomainName;
	}

	public void setMigrateDomainName(String migrateDomainName) {
		this.migrateDomainName = migrateDomainName;
	}
	
	public ConfigMigrateTask() throws Exception {
		// This runs for every task created, so the factory is initialized once per index file.
		ServiceFactory.initialize();
		mbSrv = ServiceFactory.getMailboxService();
		acctSrv = ServiceFactory.getAccountService();
	}
	
	
	private void parseIndexAndMigrate() throws Exception {
		if (indexPath == null)
			throw new Exception("index file is null.");
		
		BufferedReader br = null;
		String line = null;
		
		try {
			br = new BufferedReader(new InputStreamReader(
					new FileInputStream(indexPath), "UTF-8"));

			while((line = br.readLine()) != null) {
				try {
					if (stop) {
						LOG.warn("force stop index-path[{}]", indexPath);
						break;
					}

					// This runs before trim, so a whitespace-only line gets past it. Splitting
					// that line gives one column, which fails the column check below.
					if(line.isEmpty()) 
						continue;

					String[] args = line.trim().split("\t");

					// At least four columns are required, one per enum constant. Extra columns are
					// ignored, and the ACCOUNT_ID column is never read.
					if (args.length < ConfigMigrateIndexElementKey.values().length) {
						SKIP_LOG.warn("[err-format] {}", line);
						continue;
					}

					String acctName = args[ConfigMigrateIndexElementKey.ACCOUNT_NAME.getKey()];
					String email = args[ConfigMigrateIndexElementKey.BLACK_OR_WHITE_LIST_EMAIL.getKey()];
					String blkAndWhtListFlag = args[ConfigMigrateIndexElementKey.BLACK_OR_WHITE_LIST_FLAG.getKey()];
					
					int pos = acctName.indexOf("@");
					if (pos > 0)
						acctName = acctName.substring(0, pos);
					
					String accNameWithDomain = acctName + "@" + migrateDomainName;

					Account account = acctSrv.getAccount(accNameWithDomain);
					
					if (account == null) {
						SKIP_LOG.info("[Account-not-found] {}", line);
						continue;
					}
					
					// The text "null" (in any case) in the email column means there is no list
					// entry. Such lines bypass the flag check and are still logged as successes.
					if (!email.equalsIgnoreCase("null")) {	 	
						// Flag "0" adds to the black list and "1" to the white list. Any other
						// flag is logged as err-flag and skipped.
						if (blkAndWhtListFlag.equals("0")) 
							mbSrv.addBlackList(account.getMainAccountId(), new String[] {email});
					 	
						else if (blkAndWhtListFlag.equals("1")) 
							mbSrv.addWhiteList(account.getMainAccountId(), new String[] {email});
					 	
						else {
							SKIP_LOG.info("[err-flag] {}", line);
							continue;
						}
					}

					SUCCESS_LOG.info("mb_id={}, email={}, flag={}", 
							account.getMainAccountId(), email, blkAndWhtListFlag);
				} catch (Exception ex) {
					// Only the failing line is logged, and the loop moves on to the next one.
					ERROR_LOG.info("[err] {}", line);	
				}
			}
		} catch (Exception ex) {
            // Reached on an open or read failure. The logged line is the last one read, or null if
            // none was read yet. The exception is rethrown to call().
            ERROR_LOG.info("[err] {}", line);
            throw ex;
			
		} finally {
			if(br != null) {
				try { br.close(); } catch (Exception e) { /* do nothing... */}
			}
		}
	}
	
	@Override
	public String call() throws Exception {
		// Any Exception is logged and turned into a null result, so the future completes normally
		// either way.
		try{
			parseIndexAndMigrate();
			LOG.info("index file {" + indexPath + "} migrate done.");
			return "file " +indexPath + " done";
		} catch (Exception e){
			ERROR_LOG.info("ConfigMigrateTask failed, cause={}", e);			
			return null;
		}
	}
	
	public static void main(String[] args) {
	}

}
