/*
 * Migrates contacts from a JSON index file, one contact per line, into the HMail contact store.
 * parseIndexAndMigrate reads the file, parses each non-empty line into an EYouContact and passes
 * it to migrateContact. migrateContact resolves the target account under migrateDomainName, finds
 * or creates its groups through ContactCache, maps the two-letter element codes to contact
 * attributes and creates the contact. The services come from ServiceFactory in the constructor,
 * and indexPath and migrateDomainName must be set before call runs. Another thread can end the
 * file loop early through setStop, and main also offers a per-account delete mode and a test mode.
 */
package com.netease.hmail.server.migrate.contacts;

import com.alibaba.fastjson.JSON;
import com.netease.hmail.dao.AccountService;
import com.netease.hmail.dao.DaoException;
import com.netease.hmail.dao.PersonalContactService;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.dao.account.Account;
import com.netease.hmail.dao.contacts.PersonalContact;
import com.netease.hmail.dao.contacts.PersonalGroup;
import com.netease.hmail.server.migrate.IMigrateTask;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactMigrateTask implements IMigrateTask{

	private static final Logger LOG = LoggerFactory.getLogger(ContactMigrateTask.class);
	
	/**
	 * Both services are fetched from ServiceFactory in the constructor, after it is initialized.
	 * contactService creates and deletes groups and contacts, and accountService resolves target
	 * account names.
	 */
	private PersonalContactService  contactService;
	private AccountService          accountService;
	
	/**
	 * Remembers the group ids created for the source account of the most recent line, so
	 * consecutive lines of one account reuse those ids instead of calling createGroup again.
	 */
	private ContactCache     contactCache;
	
	/** Index file path, all contact data store in this file. */
	private String indexPath;
	
	/**
	 * Volatile so that setStop called from another thread is seen by the running loop, which
	 * checks it once per non-empty line.
	 */
	private volatile boolean stop = false;
	
	/** Hmail domain name */
	private String migrateDomainName = null;
	
	public boolean isStop() {
		return stop;
	}

	public void setStop(boolean stop) {
		this.stop = stop;
	}

	/**
	 * Parse data file and insert users' contact.
	 */
	private void parseIndexAndMigrate() {
		FileInputStream fin     = null;
		BufferedReader  br      = null;
		
		String          line    = null;
		// One-based number of the current non-empty line, used in the error log. Blank lines are
		// skipped before it is incremented, so they are not counted.
		int             count   = 0;
		
		try {
			fin = new FileInputStream(indexPath);
			br = new BufferedReader(new InputStreamReader(fin, "UTF-8"));
			
			while ((line = br.readLine()) != null) {
				if (line.isEmpty()) {
					continue;
				}
				count++;
				
				// Checked after count is incremented, so the line just read is neither migrated
				// nor logged when stopping.
				if (this.stop) {
					LOG.warn("force stop index-path[{}]", indexPath);
					break;
				}
				
				// Marks lines already written to the skip or no-account log, so the finally block
				// below does not log them a second time as migration errors.
				boolean skiped = false;
				EYouContact contact = null;
				PersonalContact personContact = null;
				try {
					// migrate account's contact
					contact = JSON.parseObject(line, EYouContact.class);
					personContact = this.migrateContact(contact);
				} catch (DaoException ex) {
					// Thrown while creating groups or the contact. The line goes to the skip log
					// and the loop moves on.
					SKIP_LOG.info("[DAO Exception]{}", line);
					skiped = true;
					continue;
				} catch (AccountNotExistException e) {
					// Raised only when accountService.getAccount throws. A null result instead
					// returns a null contact, which the finally block logs as an error with its
					// number.
					ERROR_LOG.info("[NO-ACCOUNT]{}", line);
					skiped = true;
					continue;
				} catch (Exception e) {
					// A null account or element map ends up here. The finally block then logs the
					// line with its count as well.
					ERROR_LOG.info("[Migrate] {}", e);
					continue;
				} finally {

					// This finally runs on every path, including the continue statements above. A
					// created contact goes to the success log; otherwise the line is logged with
					// its number unless it was already logged as skipped.
					if (personContact != null) {
						SUCCESS_LOG.info("Person Contact: accout={}, name={}, id={}",
								contact.getAccount(), personContact.getName(), personContact.getContactId());
					} else {
						if (!skiped) {
							ERROR_LOG.info("[Migrate] num:{},{}", count, line);
						}
					}

				}
			}
		} catch (IOException e) {
			// Only failures opening or reading the file end the loop, because per-line failures
			// are caught inside it.
			ERROR_LOG.info("[IO-FAILED] io failed, path={}, cause={}", indexPath, e);
		} finally {
			// Each close is wrapped separately, so a failure on one stream does not prevent
			// closing the other.
			if (fin != null) {
				try { fin.close(); } catch (IOException e) {}
			}
			if (br != null) {
				try { br.close(); } catch (IOException e) {}
			}
		}
	}
	
	/**
	 * Thrown by migrateContact when the account lookup itself throws, and caught per line in
	 * parseIndexAndMigrate.
	 */
	private class AccountNotExistException extends Exception {
		@Override
		public String toString() {
			return "Not found account in HMail.";
		}
	}
	
	/**
	 * Convert eyou's contact to hmail's contact.
	 * @param contact eyoucontact.
	 * @return hmail's contact, or null if the account does not exist.
	 * @throws DaoException
	 * @throws AccountNotExistException
	 */
	private PersonalContact migrateContact(EYouContact contact) throws DaoException, AccountNotExistException {
		PersonalContact personContact = null;
		
		// build account name
		String accountName = null;
		if (!contact.getAccount().contains("@")) {
			accountName = contact.getAccount() + "@" + migrateDomainName;
		} else {
			accountName = contact.getAccount().split("@")[0] + "@" + migrateDomainName;
		}
		Account account = null;
		// Any exception from the lookup becomes AccountNotExistException. A null account returns
		// null before any group or contact is created.
		try {
			account = accountService.getAccount(accountName);
			if (account == null) {
				return personContact;
			}
		} catch (Exception ex) {
			throw new AccountNotExistException();
		}
		/* split groups and element */
		contactCache.needRefresh(contact.getAccount(), account.getId());
		List<String> groupNames = contact.getContactGroups();
		List<Long> groupIds = new LinkedList<Long>();
		
		// Each group name becomes an id: a cached one is reused, otherwise the group is created
		// and cached. A name repeated within one contact is created once, and its id is added
		// twice.
		if (groupNames != null && !groupNames.isEmpty()) {
			for (String gname : groupNames) {
				if (contactCache.getGroupCache(gname) != null) {
					groupIds.add(contactCache.getGroupCache(gname));
				} else {
					PersonalGroup personGroup = contactService.createGroup(account.getId(), accountName, null, gname);
					contactCache.addGroupMapping(gname, personGroup.getGroupId());
					groupIds.add(personGroup.getGroupId());
				}
			}
		}
		
		// read element
		Map<String, Object>      attrs       = new HashMap<String, Object>();
		// Birthdays are parsed as yyyy-MM-dd in the default time zone and stored as epoch
		// milliseconds, so "1990-01-02" becomes the millisecond value of midnight on that day.
		SimpleDateFormat         bdFormat    = new SimpleDateFormat("yyyy-MM-dd");
		// These three collect several elements each as semicolon-terminated entries, and they are
		// added to attrs only after the loop.
		String                   backupMailbox  = "";
		String					 imInfo        = "";
		String                   memorialDay   = "";
		// name
		attrs.put("name", contact.getContactName());
		
		for(Map.Entry<String, String> entry : contact.getContactElement().entrySet()) {
			// valueof returns null for keys that are not two characters long. Such a key is
			// treated as UNDEFINE, so only that element is ignored.
			EYouContactElementKey key = EYouContactElementKey.valueof(entry.getKey());
			String value = entry.getValue();
			switch(key == null ? EYouContactElementKey.UNDEFINE : key) {
			case EMAIL_CAREER:
			case EMAIL_HOME:
			case EMAIL_OTHER:
				backupMailbox += value +";";
				break;
			case EMAIL:
				attrs.put("email", value);
				break;
			// ADDR_OTHER falls through to ADDR_CAREER only while workAddress is unset, so the
			// company address wins in either order: ao then ac ends with the ac value, and ac then
			// ao skips ao.
			case ADDR_OTHER:
				if (attrs.get("workAddress") != null) {
					break;
				}
			case ADDR_CAREER:
				attrs.put("workAddress", value);
				break;
			case ADDR_HOME:
				attrs.put("homeAddress", value);
				break;
			case TEL_MOBILE:
				attrs.put("cellTel", value);
				break;
			case TEL_CAREER:
				attrs.put("workTel", value);
				break;
			// Same pattern: th is kept over to for homeTel, whatever order they arrive in.
			case TEL_OTHER:
				if (attrs.get("homeTel") != null) {
					break;
				}
			case TEL_HOME:
				attrs.put("homeTel", value);
				break;
			// Same pattern: tf is kept over tg for workFax.
			case TEL_FAX_HOME:
				if (attrs.get("workFax") != null) {
					break;
				}
			case TEL_FAX:
				attrs.put("workFax", value);
				break;
			case REMARK_INFO:
				attrs.put("remarks", value);
				break;
			case DATA_BIRTH:
				try {
					attrs.put("birthday", bdFormat.parse(value).getTime());
				} catch (ParseException e) {
					LOG.warn("birthday parse faile, {}", value);
				}
				break;
			case DATA_ANNI:
				memorialDay +=  "anniversary:" + value + ";";
				break;
			case DATA_OTHER:
				memorialDay +=  "other:" + value + ";";
				break;
			case COMPANY:
				attrs.put("orgName", value);
				break;
			// NICK_NAME, like the PERSON_ codes, USER_DEF and TITLE below, is consumed without
			// being stored.
			case NICK_NAME:
				break;
			// The six other site codes fall into url only while it is unset, so sh always wins.
			// Among the other six, the first one in the map's iteration order is kept.
			case SITE_BLOG:
			case SITE_FTP:
			case SITE_OTHER:
			case SITE_PAGE:
			case SITE_WORK:
			case SITE_SITE:
				if (attrs.get("url") != null) {
					break;
				}
			case SITE_HOME:
				attrs.put("url", value);
				break;
			case PERSON_COUPLE:
				break;
			case PERSON_MUM:
				break;
			case PERSON_FATHER:
				break;
			case PERSON_BRO:
				break;
			case PERSON_SIS:
				break;
			case PERSON_RELATE:
				break;
			case PERSON_ORG:
				break;
			case PERSON_MANAGER:
				break;
			case PERSON_ASSIT:
				break;
			case PERSON_INTRO:
				break;
			case PERSON_PARTNER:
				break;
			case PERSON_FRIEND:
				break;
			// IM_EYOU, IM_JAK and IM_OTHER all get the "other:" prefix, so the im attribute does
			// not tell them apart.
			case IM_EYOU:
			case IM_JAK:
			case IM_OTHER:
				imInfo += "other:" + value + ";";
				break;
			case IM_SKYPE:
				imInfo += "skype:" + value + ";";
				break;
			case IM_AIM:
				imInfo += "aim:" + value + ";";
				break;
			case IM_GTALK:
				imInfo += "googletalk:" + value + ";";
				break;
			case IM_QQ:
				imInfo += "qq:" + value + ";";
				break;
			case IM_YAHOO:
				imInfo += "yahoo:" + value + ";";
				break;
			case USER_DEF:
				break;
			case TITLE:
				break;
			case ZIP_CODE:
				attrs.put("homeZipcode", value);
				break;
			case UNDEFINE:
				break;
			// TEL_BB has no case and lands here, so its value is dropped like UNDEFINE.
			default:
				break;
			}            
		}
		LOG.debug("memorialDay={}, imInfo={}, backupMailbox={}", new Object[]{memorialDay, imInfo, backupMailbox});
		// Every appended entry ends in ";", so these checks mostly test whether anything was
		// added. A single empty email value leaves ";", of length 1, and is not stored.
		if (memorialDay.length() > 1) {
			attrs.put("memorialDay", memorialDay);
		}
		if (imInfo.length() > 1) {
			attrs.put("im", imInfo);
		}
		if (backupMailbox.length() > 1) {
			attrs.put("backupMailbox", backupMailbox);
		}
		
		// groupIds is empty when the contact lists no groups. The returned contact is what
		// parseIndexAndMigrate logs as a success.
		personContact = contactService.createContacts(account.getId(), accountName, attrs, groupIds);
		
		return personContact;
	}
	
	/**
	 * Cache for eyou's contact.
	 * It holds the account and groups mapping relationship.
	 */
	private class ContactCache {
		/**
		 * Raw source account as it appears in the index line, before the domain is replaced. It
		 * starts null, and equalsIgnoreCase against null is false, so the first needRefresh always
		 * resets the cache.
		 */
		private String           accountName;
		private Long             accountID;
		/**
		 * Maps group name to HMail group id for the cached account only. Names are matched
		 * exactly, unlike the account name.
		 */
		private Map<String, Long> groupMapping;
		
		public ContactCache() throws DaoException {
			this.refreshCache(null, -1L);
		}

		public String getAccountName() {
			return accountName;
		}

		public void setAccountName(String accountName) {
			this.accountName = accountName;
		}

		public Long getAccountID() {
			return accountID;
		}

		public void setAccountID(Long accountID) {
			this.accountID = accountID;
		}
		
		/**
		 * Creates the map on first use, although refreshCache already sets it during construction.
		 */
		public void addGroupMapping(String name, Long id) {
			if (groupMapping == null) {
				groupMapping = new HashMap<String, Long>();
			}
			groupMapping.put(name, id);
		}
		
		/**
		 * Returns null both for an unknown name and when no map exists, and migrateContact treats
		 * null as "create the group".
		 */
		public Long getGroupCache(String name) {
			if (groupMapping == null || groupMapping.get(name) == null) {
				return null;
			}
			return groupMapping.get(name);
		}
		
		/**
		 * Compares the name case-insensitively and the id with equals. A change in either one
		 * drops all cached groups.
		 */
		public void needRefresh(String name, Long accountID) throws DaoException {
			if (name.equalsIgnoreCase(this.accountName) && accountID.equals(this.accountID)) {
				return;
			} else {
				refreshCache(name, accountID);
			}
		}
		
		private void refreshCache(String name, Long accountID) throws DaoException{
			this.accountID   = accountID;
			this.accountName = name;
			this.groupMapping = new HashMap<String, Long>();
		}
	}

	public String getMigrateDomainName() {
		return migrateDomainName;
	}

	public void setMigrateDomainName(String migrateDomainName) {
		this.migrateDomainName = migrateDomainName;
	}

	public String getIndexPath() {
		return indexPath;
	}

	public void setIndexPath(String indexPath) {
		this.indexPath = indexPath;
	}

	@Override
	public String call() throws Exception {
		try {
			this.parseIndexAndMigrate();
			LOG.info("index file {" + indexPath + "} migrate done.");
			return "file " + indexPath + " done";
		} catch (Exception e) {
			ERROR_LOG.info("ContactMigrateTask failed, cause={}", e);
			return null;
		}
    }

	public ContactMigrateTask() throws Exception {
		// Must run before the two getters below fetch the services, and it runs again on every
		// construction.
		ServiceFactory.initialize();
		
		contactCache = new ContactCache();
		accountService = ServiceFactory.getAccountService();
		contactService = ServiceFactory.getPersonalContactService();
	}
	
	/**
	 * Removes one account's contacts and groups in three passes: destroyAllContacts, then deleting
	 * one by one each contact still returned without groups, then deleting every group. If
	 * getAccount returns null, account.getId() throws, and main logs that per line.
	 */
	public void deleteContacts(String accountWithDomain) throws DaoException {
		Account account = accountService.getAccount(accountWithDomain);
		contactService.destroyAllContacts(account.getId(), accountWithDomain);
		
		// delete contacts
		List<PersonalContact> contacts = contactService
				.getContactsWithoutGroupsByAccountId(account.getId(), accountWithDomain);
		if (contacts != null && !contacts.isEmpty()) {
			for (PersonalContact contact : contacts) {
				contactService.deleteContacts(account.getId(), accountWithDomain, new Long[]{contact.getContactId()});
			}
		} else {
			LOG.info("no contacts left.");
		}

		
		List<PersonalGroup> groups = contactService
				.getAllGroups(account.getId(), accountWithDomain);
		for (PersonalGroup group : groups) {
			LOG.info("group name={}, id={}", group.getName(), group.getGroupId());
			contactService.deleteGroup(account.getId(), accountWithDomain, group.getGroupId());
		}
	}
	
	/**
	 * Two modes: "delete <accountFile> <domain>" deletes data for each account name listed one per
	 * line, and "test <indexPath>" migrates one index file into a fixed test domain. Any other
	 * first argument does nothing before the exit.
	 */
	public static void main(String[] args) {
		if (args.length == 0) {
			LOG.error("arg: index file path.");
			return;
		}
		if ("delete".equalsIgnoreCase(args[0])) {
			BufferedReader br = null;
			if (args.length < 3) {
				LOG.info("ContactMigrateTask delete account_file(without_domain) domain_name(hmail)");
				return;
			}
			try {
				ContactMigrateTask test = new ContactMigrateTask();
				String accFile = args[1];
				br = new BufferedReader(new InputStreamReader(new FileInputStream(accFile), "UTF-8"));
				String line = null;
				// Each line is trimmed and joined with args[2] as the domain. A failure on one
				// account is logged, and the next line is still processed.
				while ((line = br.readLine()) != null) {
					try {
						if (line.trim().isEmpty()) {
							continue;
						}
						String accountWithDomain = line.trim() + "@" + args[2];
						test.deleteContacts(accountWithDomain);
					} catch (Exception ex) {
						LOG.error("delete failed, {}", line);
					}
				}
			} catch (Exception e) {
				LOG.error("{}", e);
			} finally {
				if (br != null) {
					try { br.close(); } catch (IOException e) {}
				}
			}
		} else if ("test".equalsIgnoreCase(args[0])) {
			try {
				// A missing args[1] throws here and is only logged.
				ContactMigrateTask test = new ContactMigrateTask();
				test.setIndexPath(args[1]);
                test.setMigrateDomainName("hmail-test.example");
                test.parseIndexAndMigrate();
			} catch (Exception ex) {
				LOG.error("{}", ex);
			}
		}
		// Reached by both modes and by unknown ones, always with status 0 even after logged
		// errors. The early returns above skip it.
		System.exit(0);
	}
}
