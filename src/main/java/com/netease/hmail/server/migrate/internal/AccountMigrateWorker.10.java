package com.netease.hmail.server.migrate.internal;
import com.netease.hmail.common.utils.PasswordChiperUtil;
import com.netease.hmail.common.utils.StringUtils;
import com.netease.hmail.dao.FlagUpdateRegister;
import com.netease.hmail.dao.account.Account;
import com.netease.hmail.dao.mailbox.Folder;
import com.netease.hmail.dao.mailbox.MailFlags;
import com.netease.hmail.dao.mailbox.MailServiceImpl;
import com.netease.hmail.dao.mailbox.MailboxServiceImpl;
import com.netease.hmail.dao.mailbox.SystemFolderHelper;
import com.netease.hmail.dao.mailbox.enums.MetaSubData;
import com.netease.hmail.dao.mailbox.mail.Mail;
import com.netease.hmail.dao.mailbox.mail.MailSummary;
import com.netease.hmail.server.migrate.AbstractAccountWorker;
import com.netease.hmail.server.migrate.AccountMigrateResult;
import com.netease.hmail.server.migrate.cm.CMApiFuncCaller;
import com.netease.hmail.server.migrate.cm.CMAuthenticateRequest;
import com.netease.hmail.server.migrate.cm.CMAuthenticateResponse;
import com.netease.hmail.server.migrate.cm.CMListMessageRequest;
import com.netease.hmail.server.migrate.cm.CMListMessageResponse;
import com.netease.hmail.server.migrate.cm.CMListTagsRequest;
import com.netease.hmail.server.migrate.cm.CMListTagsResponse;
import com.netease.hmail.server.migrate.cm.data.CMDataFlag;
import com.netease.hmail.server.migrate.cm.data.CMMessageTag;
import com.netease.hmail.web.common.utils.MapUtils;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tebie.applib.api.APIContext;
import tebie.applib.api.IClient;

public class AccountMigrateWorker extends AbstractAccountWorker {
	
    protected final String                       cmAccountName;
    /**
     * Maps a CM folder id to its hmail folder. It must be filled before either sync or security
     * folder migration runs, since unmapped ids are skipped.
     */
    Map<Long, Folder> cmFid2hmFolder = new HashMap<>();
    CMApiFuncCaller                             apiCaller;
    final MailboxServiceImpl                    mbSrv;
	private final MailServiceImpl 				mailSrv;
    private       boolean isConvert;
	
    private static final Logger LOG = LoggerFactory.getLogger(AccountMigrateWorker.class);
	private static final Logger MAIL_LOG = LoggerFactory.getLogger("mails.migrate.log");
	private String secFolderPassword = null;
	/**
	 * Copies folder placement, extra info, flags, metadata, scheduled delivery and delayed
	 * handling from CM onto mails already migrated into hmail. Mails are matched by original uid.
	 * A null or empty summary list returns at once.
	 */
	private void doSyncMigratedMailAttrs(List<MailSummary> allMailSummary, AccountMigrateResult result) throws Exception {
		if (allMailSummary == null || allMailSummary.isEmpty()) return;
		long filterReceivedTime = Long.MIN_VALUE;
	    long lastReceivedTime = Long.MIN_VALUE;
	    
	    // Authentication failure is only logged. Listing continues with whatever the session can
	    // see.
	    if (this.secFolderPassword != null) {
	    	CMAuthenticateRequest request = new CMAuthenticateRequest();
	        request.setPassword("1");
	        CMAuthenticateResponse response = new CMAuthenticateResponse();
	        this.apiCaller.callFunc(request, response);
	        if (!response.isResponseOk()) {
	        	LOG.warn("[doSyncMigratedMailAttrs] security folder auth failed");
	        }
	    }  

	    LOG.info("[doSyncMigratedMailAttrs] start sync");
		int requestLimit = 2000;
	    
		// Pages run in ascending receivedDate order. Each later page starts from the latest
		// receivedDate reached so far. The loop ends on an empty page or one shorter than
		// requestLimit.
		while (true) {
			CMListMessageRequest request = new CMListMessageRequest();
			request.setOrder("receivedDate");
		    if (filterReceivedTime != Long.MIN_VALUE) request.setFilterReceivedStartDate(new Date(filterReceivedTime));
		    request.setDesc(false);
		    request.setLimit(requestLimit);
		            
		    CMListMessageResponse response = new CMListMessageResponse();
		    this.apiCaller.callFunc(request, response);
		            
		    List<Map> mailList = response.getMailList();
		    if (mailList == null || mailList.isEmpty()) break;
		        
		    for (Map mailMap : mailList) {
		    	try {
			        String cmId = (String)mailMap.get("id");
			        int pos = cmId.indexOf(':');
			        // Only the part after the first colon is kept, so "id:123" becomes "123", the
			        // form stored as the original uid. A colon at index 0 or as the last character
			        // leaves the id unchanged. Line 301 rebuilds the full form by prepending
			        // "id:".
			        if (pos > 0 && pos < cmId.length() -1) cmId = cmId.substring(pos + 1);
			        MAIL_LOG.info("[doSyncMigratedMailAttrs] deal with cm mail {}", cmId);
			                 
			        Long hmailMid = null;
			        Integer hmFolderId = null;
			        Mail mail = null;
			        
			        // This is a linear scan per CM mail, so the cost grows with CM mails times
			        // migrated summaries.
			        for (MailSummary mailSumm : allMailSummary) {
			        	
			        	if (mailSumm.getOriginalUid() != null && mailSumm.getOriginalUid().equals(cmId)) {
			        		hmailMid = mailSumm.getMailId();
			        		hmFolderId = mailSumm.getFolderId();
			        		break;
			        	}
			        }
			        
			        if (hmailMid == null) {
			        	MAIL_LOG.warn("[doSyncMigratedMailAttrs] cannot find mail in hm, cm_id: {}", cmId);
			            continue;
			        }
			       
			        mail = mailSrv.getMail(hmailMid, false);
			        if (mail == null){
			        	MAIL_LOG.warn("[doSyncMigratedMailAttrs] cannot find mail in hm, hm_id: {}", hmailMid);
			            continue;
			        }
			        MAIL_LOG.info("[doSyncMigratedMailAttrs] get cm mail {} in hm, id {}", cmId, mail.getMailId());			        
			        
			        // move mail to correct folder
			        int fid = (Integer)mailMap.get("fid");
			        // The map is keyed by Long, so the int fid is widened. Looking it up with an
			        // Integer key would never match.
			        Folder hmailNewFolder = this.cmFid2hmFolder.get((long)fid);
			        if (hmailNewFolder == null) {
			            // An unmapped fid that is a dynamic folder is used directly as the hmail
			            // target folder id.
			            if (SystemFolderHelper.isDynamicFolder(fid)) {
			            	this.mbSrv.moveMail(mail.getMailboxId(), mail.getMailId(), fid);
			            	MAIL_LOG.info("[doSyncMigratedMailAttrs] move mail {} to dynamic folder {} in hm", cmId, fid);
			            } else {
			            	MAIL_LOG.warn("[doSyncMigratedMailAttrs] cannot find cm_fid({}) to hmail folder, do nothing", fid);
			            }
			        } else if (!hmFolderId.equals(hmailNewFolder.getFolderId())) {
			        	MAIL_LOG.info("[doSyncMigratedMailAttrs] move mail {} from folder {} to {} in hm", cmId, hmFolderId, hmailNewFolder.getFolderId());
			        	this.mbSrv.moveMail(mail.getMailboxId(), mail.getMailId(), hmailNewFolder.getFolderId());
			        }			        	          
			        
			        // Only mails that were matched in hmail reach this point, so only they advance
			        // the start date of the next page.
			        Date receiverdDate = (Date)mailMap.get("receivedDate");
					if (receiverdDate.getTime() > lastReceivedTime) {
					    lastReceivedTime = receiverdDate.getTime();
					}
					Date sentDate = (Date)mailMap.get("sentDate");
					if (sentDate == null) {
						MAIL_LOG.warn("[doSyncMigratedMailAttrs] mail {} missing sentDate, use receiverdDate", cmId);
						sentDate = receiverdDate;
					}
					Number label0 = (Number)mailMap.get("label0");
		            Number backgroundColor = (Number)mailMap.get("backgroundColor");
		            Number priority = (Number)mailMap.get("priority");	
		            
		            String avStatus = (String)mailMap.get("antiVirusStatus");		           
										
					// update extra info
					this.mailSrv.updateMailExtraInfo(
							mail.getMailboxId(), 
							mail.getMailId(), 
							priority.shortValue(), 
							label0.shortValue(), 
							backgroundColor.shortValue(),
							avStatus,
							null);
					
					// update flags
					Map<String, Boolean> flagsMap = (Map<String, Boolean>)mailMap.get("flags");
					// Bit 1 marks a real attachment and bit 2 an inline one, so a mail with both
					// gets 3. The flag word is later read through MailFlags, so each bit chosen
					// here must agree with what MailFlags tests.
					Long flagValue = Long.valueOf(0);
					int attachmentType = 0;
					// The ctrls check and the flag update sit inside this block. A mail without a
					// flags map gets neither.
					if (flagsMap != null) {
						for (Map.Entry<String, Boolean> entry : flagsMap.entrySet()) {
							CMDataFlag flag = new CMDataFlag(entry.getKey(), entry.getValue());	
							switch (flag.getType()) {
					        case FLAG_SCHEDUAL:
				                flagValue |= 2L;
				                break;
				            case FLAG_REPLIED:
				                flagValue |= 0x20L;
				                break;
				            case FLAG_FORWARDED:
				                flagValue |= 0x40L;
				                break;
				            case FLAG_DRAFT:
				                flagValue |= 0x80L;
				                break;
				            case FLAG_FLAGGED:
				                flagValue |= 0x400L;
				                break;
				            case FLAG_DELETED:
				                flagValue |= 0x800L;
				                break;
				            case FLAG_RCPT_QUEUED:
				                flagValue |= 0x8000L;
				                break;
				            case FLAG_RCPT_FAILED:
				                flagValue |= 0x20000L;
				                break;
				            case FLAG_RCPT_SUCCEED:
				                flagValue |= 0x10000L;
				                break;
				            case FLAG_POP_READ:
				                flagValue |= 0x2000L;
				                break;
				            case FLAG_READ:
				                flagValue |= 1L;
				                break;
				            case FLAG_TOP:
				                flagValue |= 0x40000L;
				                break;
				            case FLAG_ENCRYPTED:
				        	    flagValue |= 0x10L;
					            break;
					        case FLAG_SIGNED:
						        flagValue |= 8L;
					            break;
				            case FLAG_ATTACHED:
				            case FLAG_LOCKED:
				                // ignore these flags.
				                break;
				            case FLAG_LINK_ATTACHED:
			                    flagValue |= 0x400000L;
				                break;
				            case FLAG_REAL_ATTACHED:
				            	attachmentType |= 1;
				            	break;
				            case FLAG_INLINE_ATTACHED:
				            	attachmentType |= 2;
				            	break;
				            case FLAG_DEFER_HANDLE:
				            	flagValue |= 0x80000000000L;
				            	break;
				            default:
				            	LOG.warn("[doSyncMigratedMailAttrs] unsupported cm mail flag: {}, raw-flag: {}, cm mail: {}, hm mail: {}", 
				            			flag.getType(), entry.getKey(), cmId, mail.getMailId());
				                break;
							}


						}						

						// a mail is trusted only if it has rules and none of them marks it as fake
						Map<String, Object> ctrlsMap = (Map<String, Object>) mailMap.get("ctrls");
						if (ctrlsMap != null) {
							String ctrlStr = (String) ctrlsMap.get("RulesType");
							if (ctrlStr != null) {
								boolean isFaithMail = false;
								String[] ruleItems = ctrlStr.trim().split(";");
								for (String rule : ruleItems) {
									if (rule.equals("ntesfake") || rule.equals("fake")) {
										isFaithMail = false;
										break;
									}
									isFaithMail = true;
								}
								if (isFaithMail) flagValue |= 0x20000000000L;
							}
						}

						// Bits are only added through addMarks. Flags already set on the hmail
						// mail are never cleared here, and a zero value skips the call.
						if (flagValue != 0) {
							FlagUpdateRegister flagRegister = new FlagUpdateRegister();
							flagRegister.addMarks(flagValue);
							this.mbSrv.modifyMailFlags(mail.getMailboxId(), mail.getMailId(), flagRegister);
						}
				    }
					
					// update metadata
					Map<String, Object> mailMetaData = new HashMap<>();
					if (attachmentType != 0)
		            	mailMetaData.put(MetaSubData.META_DATA_MAIL_ATTACHMENT_TYPE.getName(), attachmentType);
					String rclStatus = MapUtils.getString(mailMap, "rclStatus");
					if (rclStatus != null) {
					// Any rclStatus other than the three handled values is logged, and no recall
					// status is stored.
					if ("3".equals(rclStatus))
					    	mailMetaData.put(MetaSubData.META_DATA_MAIL_RECALL_STATUS.getName(), "SUCCESS");
					else if ("5".equals(rclStatus))
					    	mailMetaData.put(MetaSubData.META_DATA_MAIL_RECALL_STATUS.getName(), "PARTSUC");
					else if ("4".equals(rclStatus))
					    	mailMetaData.put(MetaSubData.META_DATA_MAIL_RECALL_STATUS.getName(), "FAIL");
					    else 
				    	LOG.warn("[doSyncMigratedMailAttrs] unknow rclStatus, mboxid {}, hmid {}", mail.getMailboxId(), mail.getMailId());
					}
					
					Object memo = mailMap.get("memo");
					if (memo != null) mailMetaData.put(MetaSubData.META_DATA_MEMO.getName(), memo);
					
					Object composeExtra = mailMap.get("composeExtra");
					if (composeExtra instanceof Map) {
					    Object rcptOne = ((Map) composeExtra).get("showOneRcpt");
					    if (Boolean.TRUE.equals(rcptOne))
					    	mailMetaData.put(MetaSubData.META_SHOW_ONE_RCPT.getName(), 1);
					}
				    
					Object rootId = mailMap.get("rootid");
					if (rootId != null)
						mailMetaData.put(MetaSubData.META_CM_ROOT_ID.getName(), rootId.toString());
					
					Object encPwd = mailMap.get("encpwd");
					// The per-mail password is stored only in encrypted form.
					if (encPwd != null)
						mailMetaData.put(MetaSubData.META_DATA_SECURITY_PASSWORD.getName(), PasswordChiperUtil.encrypt(encPwd.toString()));
					

					// This is called for every matched mail, even when the metadata map is empty.
					this.mailSrv.updateMailMetadata(mail.getMailboxId(), mail.getMailId(), mailMetaData);
					
					MailFlags flag = new MailFlags(flagValue);
					// A scheduled task is migrated only for a scheduled mail that has no recipient
					// queued, succeeded or failed state, and only when isConvert is set.
					if (flag.isScheduleDelivery() 
							&& !flag.isRcptQueued() 
							&& !flag.isRcptSucceed() 
							&& !flag.isRcptFailed()
							&& this.isConvert) {

						Mail schedMail = this.mailSrv.getMail(hmailMid, true);
						String cmFullMid = "id:" + cmId;
						migrateScheduledTask(cmFullMid, cmId, schedMail, sentDate, result);
					}
					
					Date defer = (Date)mailMap.get("defer");
						
					// A non-negative defer time is applied. Otherwise any existing delay on the
					// hmail mail is cancelled, so hmail follows the CM state.
					if (defer != null && defer.getTime() >= 0) {
						this.mbSrv.delayHandle(mail.getMailboxId(), mail.getMailId(), defer.getTime());
					} else if (mail.isDeferHandle()) {
						this.mbSrv.cancelDelayHandle(mail.getMailboxId(), mail.getMailId());
					}
		    	} catch (Exception ex) {
		    		// A failure on one mail is logged and that mail is skipped. The rest of the
		    		// page is still processed.
		    		String cmId = (String)mailMap.get("id");
		    		LOG.warn("[doSyncMigratedMailAttrs] fail, cmid {}", cmId);
		    	}			    
		    }
		        
		    if (mailList.size() < requestLimit) break;
		    if (lastReceivedTime > filterReceivedTime) filterReceivedTime = lastReceivedTime;
		}
		
		LOG.info("[doSyncMigratedMailAttrs] finish sync");
		return;
	}
	
	/**
	 * Each CM tag arrives as a positional list: name, attribute map, message count, message size
	 * and thread count. A shorter list leaves the later fields unset, and extra elements are
	 * ignored. Returns null, not an empty list, when CM has no tags.
	 */
	private List<CMMessageTag> readCMTags() throws Exception {
		CMListTagsRequest request = new CMListTagsRequest();
		request.setStats(false);
		request.setThreads(false);
		
		CMListTagsResponse response = new CMListTagsResponse();
		this.apiCaller.callFunc(request, response);
		
		List tagList = response.getTags();
		if (tagList == null || tagList.isEmpty()) {
			LOG.info("[doMigrateTags] get nothing user define tags from cm");
			return null;
		}
		
		List<CMMessageTag> cmTags = new ArrayList<>();
		for (Object obj : tagList) {
			List listObj = (List)obj;
			
			CMMessageTag tag = new CMMessageTag();
			for (int i = 0; i < listObj.size(); ++i) {
				switch (i) {
				case 0:
					tag.setName((String) listObj.get(i));
					break;
				case 1: {
					Map<String, Integer> attr = (Map<String, Integer>) listObj.get(i);
					if (attr.containsKey("color"))
						tag.setColor(attr.get("color"));
					if (attr.containsKey("show")) {
						int show = attr.get("show");
						// A show value other than 0 or 1 leaves show unset.
						if (show == 1) {
							tag.setShow(true);
						} else if (show == 0) {
							tag.setShow(false);
						}
					}
					break;
				}
				case 2:
					tag.setMessageCount((Integer) listObj.get(i));
					break;
				case 3:
					tag.setMessageSize((Long) listObj.get(i));
					break;
				case 4:
					tag.setThreadCount((Integer) listObj.get(i));
					break;
				default:
					break;
				}
			}
			
			cmTags.add(tag);
		}
		
		return cmTags;
	}
	
	private void doMigrateSecurityFolder() throws Exception {
		IClient client = null;
		try {
			Socket socket = new Socket("attr-service.example", 6195);
			client = APIContext.getClient(socket);
		} catch (Exception ex) {
			LOG.error("[doMigrateSecurityFolder] get APIClinet failed, exception: {}", ex.getMessage());
			throw new Exception("doMigrateSecurityFolder_fail");
		}
		
		try {
			String cmUserAtDomain = this.cmAccountName;
			APIContext ret = client.getAttrs(cmUserAtDomain, "def_sec_folder");
			if (ret.getRetCode() != 0) {
				LOG.warn("[doMigrateSecurityFolder] get sec_folder failed, code={}, msg={}",
						ret.getRetCode(), ret.getErrorInfo());
				
				// A non-zero return code is only logged, so the migration continues without
				// security folder settings.
				return;
			}
			
			String apiRet = ret.getResult();
			if (apiRet == null) {
				LOG.info("[doMigrateSecurityFolder] no security folder"); 
				return;
			}
			LOG.info("[doMigrateSecurityFolder] get security folder response: {}", apiRet);
				
			Account hmailAccount = this.account;
	  
			String defSecFolder = URLDecoder.decode(apiRet, "UTF-8");
			// If there is no '=' or the value starts with '=', the attribute is treated as
			// malformed and the migration fails.
			if (defSecFolder.indexOf("=") <= 0) {
				LOG.error("[doMigrateSecurityFolder] def_sec_folder format error, def_sec_folder: {}", defSecFolder);
				throw new Exception("doMigrateSecurityFolder_fail");
			}
				
			defSecFolder = defSecFolder.substring(defSecFolder.indexOf("=") + 1);				
			
			String[] args = defSecFolder.split("&");
			String password = null;
			Boolean enabled = false;
			int folders = 0;
			List<Integer> folderIds = new LinkedList<>();
			List<String> nfFolders = new LinkedList<>();
			List<String> apps = null;
				
			for (String arg : args) {
				if (arg == null || StringUtils.isEmpty(arg)) continue;
					
				int where = arg.indexOf("=");
				// Entries with an empty key or an empty value are skipped.
				if (where <= 0 || (where == arg.length() - 1)) { 
					LOG.warn("[doMigrateSecurityFolder] skip sec_folder attr entry, entry: {}", arg);
					continue; 
				}
					
					
				String key = arg.substring(0, where).trim();
				String value = arg.substring(where + 1).trim();
					
				if (key.equalsIgnoreCase("password")) {
					int start = value.indexOf("{enc2}");
						if (start < 0 || start == (value.length() - 1)) {
							LOG.warn("[doMigrateSecurityFolder] security should start with {enc2}");
							// Leaving the loop here also stops reading any target or disabled
							// entries that follow.
							break;
						}
						
						password = value.substring("{enc2}".length()).trim();
	
						// doSyncMigratedMailAttrs authenticates the CM session only when this
						// field is set, so this method must run before that sync.
						this.secFolderPassword = password;
				} else if (key.equalsIgnoreCase("target")) {
						String targets = value;
						String[] fidList = targets.split(",");
						// This counts every listed id, including "@nf" and ids with no hmail
						// folder, so it can exceed folderIds.size().
						folders = fidList.length;
						for (String fid : fidList) {
							if (fid.equals("@nf")) {
								nfFolders.add(fid);
							} else {
								// A non-numeric id throws NumberFormatException, which the outer
								// catch turns into doMigrateSecurityFolder_fail.
								Long cmFolderId = Long.parseLong(fid.trim());
								if (this.cmFid2hmFolder.get(cmFolderId) == null) {
									LOG.warn("[doMigrateSecurityFolder] cm sec_folder id not found in hm, cm_folder_id: {}", cmFolderId);
								} else {
									folderIds.add(this.cmFid2hmFolder.get(cmFolderId).getFolderId());
								}
							}
						}
					} else if (key.equalsIgnoreCase("disabled")) {
						// Only "1" disables. Any other value enables, and when the entry is absent
						// enabled stays false.
						if (value.equals("1"))
							enabled = false;
						else {
							enabled = true;
						}
					} else {
						LOG.warn("[doMigrateSecurityFolder] unknown sec_folder attr, key={}, value={}", key, value);
					}
				}
				
				// Once a password is present the settings are applied whatever the enabled value.
				// Without a password, only a disabled folder leads to a cancel.
				if (password != null) {
					this.mbSrv.modifySafeLockSettings(hmailAccount.getId(), password, folderIds, nfFolders, apps, false);
					LOG.info("[doMigrateSecurityFolder] success, folders: {}, password {} null, {}.", folders, 
							(password == null ? "is" : "not"), (enabled ? "enabled" : "canceled"));
				} else if (!enabled) {
					this.mbSrv.cancelSafeLock(hmailAccount.getId());
					LOG.info("[doMigrateSecurityFolder] password is null and sec_folder canceled");
				} else {
					LOG.warn("[doMigrateSecurityFolder] password is null but sec_folder enabled");
				}
		
		} catch (Exception ex) {
			LOG.error("[doMigrateSecurityFolder] fail, exception: {}", ex.getMessage());
			throw new Exception("doMigrateSecurityFolder_fail");
		} finally {
			client.close();
		}
		
		return;
	}	

	

}
