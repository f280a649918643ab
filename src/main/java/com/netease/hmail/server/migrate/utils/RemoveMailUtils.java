/*
 * Deletes mails in one of two modes chosen by the first argument: removeByLog reads a UTF-8 log of
 * mailbox_id/mail_id lines and removes each mail, while removeByAccountList reads one account name
 * per line and empties every folder of that account. The constructor initialises the service
 * factory and caches the services, so it runs before either mode; deletedCount is shared state
 * that numbers every single-mail removal attempt.
 */
package com.netease.hmail.server.migrate.utils;

import com.netease.hmail.dao.MailService;
import com.netease.hmail.dao.MailboxService;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.dao.account.Account;
import com.netease.hmail.dao.mailbox.Folder;
import com.netease.hmail.dao.mailbox.enums.MailDelRecordType;
import com.netease.hmail.dao.mailbox.mail.Mail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveMailUtils {

	private static final Logger LOG = LoggerFactory.getLogger(RemoveMailUtils.class);
	
	private MailService mailSrv = null;
	private MailboxService mailboxSrv = null;
	
	/**
	 * Incremented before each removal call, so it counts attempts, failed ones included.
	 */
	private long deletedCount = 0;
	
	
	private void init() throws Exception {
		ServiceFactory.initialize();   
		mailSrv = ServiceFactory.getMailService();
		mailboxSrv = ServiceFactory.getMailboxService();
	}
	
	/**
	 * An error on one line is logged and that line skipped, so the rest of the file still runs;
	 * only a failure to open or read the file ends the pass early.
	 */
	private void loadMigrateLog(String filepath) {
		BufferedReader br = null;
		try {
			
			br = new BufferedReader(
					new InputStreamReader(new FileInputStream(new File(filepath)), "UTF-8"));
			
			String line = null;
			while((line = br.readLine()) != null) {
				try {
					if(line.isEmpty()) {
						continue;
					}
					
					Mail mail = getMigratedMail(line);
					if(mail == null) {
						LOG.info("[Mail-Null] {}", line);
						continue;
					}
					
					//删除之
					removeMail(mail);
				} catch(Exception e) {
					LOG.info("[Line-Err] {}, cause={}", line, e);
				}
			}
		} catch(Exception ex) {
			LOG.error("{}", ex);
		} finally {
			if(br != null) {
				try {
					br.close();
				} catch(Exception ex) {
					
				}
			}
		}
	}
	
	// mailbox_id=5960717,mail_id=3229067,small_id=8222500,account=2626384,mainaccount_id=1683060	
	private Mail getMigratedMail(String line) throws Exception {
		// A line of only commas splits to an empty array and yields null. Keys are matched
		// case-insensitively by substring and other keys are ignored; a matching field without '='
		// throws, and the caller's per-line catch logs it.
		String[] args = line.split(",");
		if(args.length == 0) {
			return null;
		}
		
		Long mailboxid = null;
		Long mailid = null;
		
		for(String arg : args) {
			if(arg.toLowerCase().contains("mailbox_id")) {
				mailboxid = Long.parseLong(arg.split("=")[1]);
			}
			else if(arg.toLowerCase().contains("mail_id")) {
				mailid = Long.parseLong(arg.split("=")[1]);
			}
		}
		
		// Both ids are required; the caller logs a line missing either one as Mail-Null.
		if(mailboxid == null || mailid == null) {
			return null;
		}
		
		Mail mail = new Mail();
		mail.setMailboxId(mailboxid);
		mail.setMailId(mailid);
		
		return mail;
	}
	
	private void removeMail(Mail mail) {
		try {
			this.deletedCount++; 
			
			// Removal uses the API deletion record type; the counter already holds this attempt's
			// number, so the first mail logs as no:1.
			mailboxSrv.removeMail(mail.getMailboxId(), 
					mail.getMailId(), 
					MailDelRecordType.RM_TYPE_API.getValue(), 
					null);
			
			LOG.info("no:{},delete sucessfully , mailboxid:{}, mailid:{}", 
					deletedCount,
					mail.getMailboxId(),
					mail.getMailId());
			
		} catch(Exception e) {
			LOG.info("no:{},delete failed , mailboxid:{}, mailid:{},reason:{}", 
					deletedCount,
					mail.getMailboxId(), 
					mail.getMailId(),
					e.toString());
		}
		
	}
	
	/**
	 * Lines run in order, and the first account that fails, unknown or by a service error, ends
	 * the loop; the failing line is logged and later lines are not processed.
	 */
	private void removeMailByAccountList(String filepath) {
		BufferedReader br = null;
		String line = null;
		try {
			
			br = new BufferedReader(
					new InputStreamReader(new FileInputStream(new File(filepath)), "UTF-8"));
						
			while((line = br.readLine()) != null) {
				removeMailByAccount(line);
			}
		} catch(Exception e) {
			LOG.warn("remove failed: {}", line);
			LOG.warn("", e);
		} finally {
			if(br != null) {
				try {
					br.close();
				} catch(Exception ex) {
					
				}
			}
		}
	}
	
	private void removeMailByAccount(String accoutWithDomain) throws Exception{
		Account account = ServiceFactory.getAccountService().getAccount(accoutWithDomain);
		if(account == null) {
			throw new Exception("no found account" + accoutWithDomain);
		}
		
		// Folders and removals use the main account id rather than the name read from the file;
		// the logged size sums the counts returned per folder.
		Map<Integer, Folder> allFolders = ServiceFactory.getMailboxService().getAllFolder(account.getMainAccountId());
		int sum = 0;
		for(Integer fid : allFolders.keySet()) {
			int size = ServiceFactory.getMailboxService()
					.removeAllMails(account.getMainAccountId(), fid, MailDelRecordType.RM_TYPE_API.getValue(), null);
			sum += size;
		}
		
		LOG.info("remove all mail success, account: {}, size: {}", accoutWithDomain, sum);
	}
	
	public RemoveMailUtils() throws Exception {
		init();
	}
	
	public static void main(String[] args) {
		try {
			RemoveMailUtils util = new RemoveMailUtils();
			// The services are initialised by the constructor before the argument count is
			// checked; an unrecognised command does nothing and still reaches System.exit(0).
			if(args.length < 2) {
				LOG.info("usage : [removeByLog | removeByAccountList] [filepath]");
				return;
			}
			
			if("removeByLog".equals(args[0])) {
				util.loadMigrateLog(args[1]);	
			} else if("removeByAccountList".equals(args[0])) {
				util.removeMailByAccountList(args[1]);
			}
			
			System.exit(0);
		} catch(Exception e) {
			LOG.error("{}", e);
		}
	}
}
