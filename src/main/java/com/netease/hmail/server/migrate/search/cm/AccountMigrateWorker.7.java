package com.netease.hmail.server.migrate.search.cm;
import com.netease.hmail.common.utils.PasswordChiperUtil;
import com.netease.hmail.dao.FlagUpdateRegister;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.dao.account.Account;
import com.netease.hmail.dao.account.AccountServiceImpl;
import com.netease.hmail.dao.mailbox.Folder;
import com.netease.hmail.dao.mailbox.MailFlags;
import com.netease.hmail.dao.mailbox.MailboxServiceImpl;
import com.netease.hmail.dao.mailbox.SystemFolderHelper;
import com.netease.hmail.dao.mailbox.enums.MetaSubData;
import com.netease.hmail.dao.mailbox.mail.Mail;
import com.netease.hmail.dao.mailbox.mail.MailSummary;
import com.netease.hmail.dao.tag.Tag;
import com.netease.hmail.dao.tag.TagAssistAttrSet;
import com.netease.hmail.dao.tag.TagServiceImpl;
import com.netease.hmail.server.migrate.AbstractAccountWorker;
import com.netease.hmail.server.migrate.AccountMigrateResult;
import com.netease.hmail.server.migrate.SysConfig;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Migrates one account's tags and per-mail attributes from the cm side into hmail, matching mails
 * by the original uid stored on each hmail mail summary.
 */
public class AccountMigrateWorker extends AbstractAccountWorker {

    private String hmailAccountName;

    protected final String cmAccountName;

    /**
     * Keyed by cm folder id; a cm folder with no entry is either a dynamic folder or is left where
     * it is.
     */
    Map<Long, Folder> cmFid2hmFolder = new HashMap<Long, Folder>();
    CMApiFuncCaller apiCaller;

    private final AccountServiceImpl accountSrv;
    final MailboxServiceImpl mbSrv;
    private final TagServiceImpl tagSrv;
    private static final Logger LOG = LoggerFactory.getLogger(AccountMigrateWorker.class);
    private String secFolderPassword = null;

    /**
     * Rebuilds the account's hmail tags from the cm tags, syncs the attributes of every migrated
     * mail, then marks tagged mails. The attribute sync runs even when cm has no tags.
     */
    private void doMigrateTags(AccountMigrateResult result) throws Exception {
        // get all tags in cm
        Map<String, Integer> hmTagMap = new HashMap<String, Integer>();
        List<CMMessageTag> tags = null;
        try {
            tags = readCMTags();
            // An empty or missing tag list is not an error: the attribute sync below must still
            // run.
            if (tags == null || tags.isEmpty()) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Tag migrate done, no tags.");
                }
            }
        } catch (Exception ex) {
            LOG.error("migatet tags error, get cm tags failed, account={}", this.cmAccountName);
            throw ex;
        }

        // create hmail tag whth the same color and name
        Account hmAccount = null;
        List<Tag> hmTags = null;
        List<MailSummary> allMailSummary = null;
        try {
            // clean existed tags for existed hmail account
            hmAccount = this.accountSrv.getAccount(this.hmailAccountName);
            hmTags = this.tagSrv.getTagList(hmAccount.getId());
            // Any tags already on the hmail account are removed first, so a rerun starts from the
            // cm tags alone instead of adding to earlier ones.
            if (hmTags != null && !hmTags.isEmpty()) {
                LOG.debug("account={} already has tags, tag_number={}", this.hmailAccountName, hmTags.size());
                for (Tag t : hmTags) {
                    this.tagSrv.removeTag(hmAccount.getMainAccountId(), t.getTagId());
                }
            }

            // create hmail tags
            if (tags != null && !tags.isEmpty()) {
                for (CMMessageTag tag : tags) {
                    // Tag names are the key, so a name that cm returns twice creates one hmail
                    // tag.
                    if (!hmTagMap.containsKey(tag.getName())) {
                        TagAssistAttrSet attr = new TagAssistAttrSet();
                        attr.setColor(tag.getColor());
                        // Visibility is only set when cm sent show as 0 or 1; otherwise the
                        // attribute's default is kept.
                        if (tag.getShow() != null) {
                            attr.setHide(!tag.getShow());
                        }
                        Tag newTag = this.tagSrv.createTag(hmAccount.getId(), tag.getName(), attr);
                        hmTagMap.put(newTag.getTagName(), newTag.getTagId());
                    }
                }
            }

            // load all mail summaries of the account, matched to cm mails by original uid
            allMailSummary = ServiceFactory.getMailService().findMailSummaryByCondition(hmAccount.getId(), null, null,
                    true, null, -1);
            
        } catch (Exception ex) {
            LOG.error("migrate tags error, create hmail tags failed, account={}, cause={}", this.cmAccountName, ex);
            throw ex;
        }

        // do sync migrated mails' attrs with cm
        try {
            doSyncMigratedMailAttrs(allMailSummary, result);
        } catch (Exception ex) {
            LOG.warn("do sync migrated mail attrs failed, account={}, {}", this.cmAccountName, ex);
            throw ex;
        }

        // retrive mails of each tag, then set tag to hmail mail
        if (tags == null || tags.isEmpty()) {
            return;
        }
        // A failure for one tag, or for one mail within it, is logged and skipped, so the rest of
        // the tags are still applied.
        for (CMMessageTag tag : tags) {
            try {
                CMListMessageRequest request = new CMListMessageRequest();
                request.setOrder("receivedDate");
                request.setDesc(false);
                request.setTagList(Collections.singletonList(tag.getName()));
                CMListMessageResponse response = new CMListMessageResponse();
                apiCaller.callFunc(request, response);
                List<Map> mailList = response.getMailList();
                if (mailList == null || mailList.isEmpty()) {
                    // tag without mails
                    continue;
                }

                for (Map cmMsgInfo : mailList) {
                    String cmId = null;
                    try {
                        cmId = (String) cmMsgInfo.get("id");
                        String mid = cmId;
                        // Strips a prefix up to the first colon, for example "id:123" becomes
                        // "123". An id whose colon is first or last is used unchanged.
                        int pos = mid.indexOf(':');
                        if (pos > 0 && pos < mid.length() - 1) {
                            mid = mid.substring(pos + 1);
                        }

                        // get hmail mail id by cm mid
                        for (MailSummary summary : allMailSummary) {
                            if (mid.equals(summary.getOriginalUid())) {
                                this.tagSrv.markMail(hmAccount.getId(), summary.getMailId(), summary.getMailSize(),
                                        hmTagMap.get(tag.getName()));
                            }
                        }
                    } catch (Exception ex) {
                        LOG.error("migrate mail tag error, account={}, cm_mid={}, tag={}", this.cmAccountName, cmId,
                                tag.getName());
                    }
                }
            } catch (Exception ex) {
                LOG.error("migrate tag error, get cm tag='{}' mails failed, account={}", tag.getName(),
                        this.cmAccountName);
            }
        }
    }

    /**
     * Pages through all cm mails in ascending receivedDate order and copies folder, extra info,
     * flags, metadata, schedule and defer state onto the matching hmail mail. Each mail is handled
     * in its own try block, so one bad mail is logged and skipped.
     */
    private void doSyncMigratedMailAttrs(List<MailSummary> allMailSummary, AccountMigrateResult result) throws Exception {
        if (allMailSummary == null || allMailSummary.isEmpty()) {
            return;
        }
        // Long.MIN_VALUE means no start-date filter yet, so the first page begins at the oldest
        // mail.
        long filterReceivedTime = Long.MIN_VALUE;
        long lastReceivedTime = Long.MIN_VALUE;

        if (this.secFolderPassword != null) {
            LOG.trace("auth security folder password, account={}", this.cmAccountName);
            // authenticate the security password once
            CMAuthenticateRequest request = new CMAuthenticateRequest();
            request.setPassword("1");
            CMAuthenticateResponse response = new CMAuthenticateResponse();
            apiCaller.callFunc(request, response);
            if (response.isResponseOk()) {
                LOG.trace("SyncMailAttrs Authenticate ok, account={}", this.cmAccountName);
            } else {
                LOG.warn("security folder auth failed, account={}", this.cmAccountName);
            }
        }

        // A page shorter than this limit is taken as the last page.
        int requestLimit = 2000;
        while (true) {
            CMListMessageRequest request = new CMListMessageRequest();
            request.setOrder("receivedDate");
            if (filterReceivedTime != Long.MIN_VALUE) {
                request.setFilterReceivedStartDate(new Date(filterReceivedTime));
            }
            request.setDesc(false);
            request.setLimit(requestLimit);
            CMListMessageResponse response = new CMListMessageResponse();
            apiCaller.callFunc(request, response);
            List<Map> mailList = response.getMailList();
            if (mailList == null || mailList.isEmpty()) {
                break;
            }

            for (Map mailMap : mailList) {
                try {
                    String cmId = (String) mailMap.get("id");
                    // Same prefix strip as in the tag loop, so ids match the stored original uid.
                    int pos = cmId.indexOf(':');
                    if (pos > 0 && pos < cmId.length() - 1) {
                        cmId = cmId.substring(pos + 1);
                    }
                    // get hmail mail id by cm mid
                    Long hmailMid = null;
                    Integer hmFolderId = null;
                    Mail mail = null;
                    for (MailSummary mailSumm : allMailSummary) {
                        if (mailSumm.getOriginalUid() != null && mailSumm.getOriginalUid().equals(cmId)) {
                            hmailMid = mailSumm.getMailId();
                            hmFolderId = mailSumm.getFolderId();
                            break;
                        }
                    }
                    if (hmailMid == null) {
                        LOG.warn("not found hmail mid, cm_id={}, account={}", cmId, this.cmAccountName);
                        continue;
                    } else {
                        mail = ServiceFactory.getMailService().getMail(hmailMid, false);
                        if (mail == null) {
                            LOG.trace("mail may deleted.hm_mail_id={}, account={}", hmailMid, this.cmAccountName);
                            continue;
                        }
                    }

                    // move mail to new folder
                    int fid = (Integer) mailMap.get("fid");
                    // The int fid is widened to Long to match the map's key type; an Integer key
                    // would never be found.
                    Folder hmailNewFolder = this.cmFid2hmFolder.get(Long.valueOf(fid));
                    if (hmailNewFolder == null) {
                        // 不支持的folder类型，可能是动态folders
                        if (SystemFolderHelper.isDynamicFolder(fid)) {
                            this.mbSrv.moveMail(mail.getMailboxId(), mail.getMailId(), fid);
                        } else {
                            LOG.warn("Sync mail attr, can not find cm_fid({}) to hmail folder, {}", fid, this.cmAccountName);
                        }
                    } else if (!hmFolderId.equals(hmailNewFolder.getFolderId())) {
                        LOG.trace("sync mail new folder, orig_fid={}, new_fid={}, cm_mid={}, account={}", hmFolderId,
                                hmailNewFolder.getFolderId(), cmId, this.accountName);
                        this.mbSrv.moveMail(mail.getMailboxId(), mail.getMailId(), hmailNewFolder.getFolderId());
                    }

                    // re-set m.receivedDate for next cycle filter
                    Date receiverdDate = (Date) mailMap.get("receivedDate");
                    // Tracks the newest receivedDate of this page; it becomes the start filter of
                    // the next page.
                    if (receiverdDate.getTime() > lastReceivedTime) {
                        lastReceivedTime = receiverdDate.getTime();
                    }

                    // update mail's extra info
                    Date sentDate = (Date) mailMap.get("sentDate");
                    if (sentDate == null) {
                        LOG.trace("sentDate missing. mid={}, account={}", cmId, this.cmAccountName);
                        // Without a sentDate the receivedDate is used, so the scheduled-task step
                        // below still gets a date.
                        sentDate = receiverdDate;
                    }
                    Number label0 = (Number) mailMap.get("label0");
                    Number backgroundColor = (Number) mailMap.get("backgroundColor");
                    Number priority = (Number) mailMap.get("priority");
                    String avStatus = (String) mailMap.get("antiVirusStatus");
                    // A missing priority, label0 or backgroundColor throws on unboxing, and the
                    // whole mail is skipped by the catch below.
                    ServiceFactory.getMailService().updateMailExtraInfo(mail.getMailboxId(), mail.getMailId(), priority.shortValue(),
                            label0.shortValue(), backgroundColor.shortValue(), avStatus, null);

                    // set mails's flags
                    Map<String, Boolean> flagsMap = (Map<String, Boolean>) mailMap.get("flags");
                    // Built as a bit mask; for example read plus replied gives 1 | (1 << 5) = 33.
                    Long flagValue = 0L;
                    int attachmentType = 0;
                    if (flagsMap != null) {
                        for (Map.Entry<String, Boolean> entry : flagsMap.entrySet()) {
                            CMDataFlag flag = new CMDataFlag(entry.getKey(), entry.getValue());
                            switch (flag.getType()) {
                                case FLAG_READ:
                                    flagValue |= 1;
                                    break;
                                case FLAG_SIGNED:
                                    flagValue |= 1 << 3;
                                    break;
                                case FLAG_ENCRYPTED:
                                    flagValue |= 1 << 4;
                                    break;
                                case FLAG_REPLIED:
                                    flagValue |= 1 << 5;
                                    break;
                                case FLAG_FORWARDED:
                                    flagValue |= 1 << 6;
                                    break;
                                case FLAG_DRAFT:
                                    flagValue |= 1 << 7;
                                    break;
                                case FLAG_SCHEDUAL:
                                    flagValue |= 1 << 1;
                                    break;
                                case FLAG_ATTACHED:
                                // These flags have no hmail bit and are dropped without a warning.
                                case FLAG_LOCKED:
                                    // 对实现无影响,跳过即可
                                    break;
                                case FLAG_TOP:
                                    // Shifts up to 1 << 30 fit an int and widen correctly to long.
                                    flagValue |= 1 << 18;
                                    break;
                                case FLAG_DELETED:
                                    flagValue |= 1 << 11;
                                    break;
                                case FLAG_RCPT_QUEUED:
                                    flagValue |= 1 << 15;
                                    break;
                                case FLAG_RCPT_SUCCEED:
                                    flagValue |= 1 << 16;
                                    break;
                                case FLAG_RCPT_FAILED:
                                    flagValue |= 1 << 17;
                                    break;
                                case FLAG_FLAGGED:
                                    flagValue |= 1 << 10;
                                    break;
                                case FLAG_REAL_ATTACHED:
                                    // Attachment kinds go to metadata, not to the flag mask: real
                                    // is 1, inline is 2, both together 3.
                                    attachmentType |= 1;
                                    break;
                                case FLAG_INLINE_ATTACHED:
                                    attachmentType |= 2;
                                    break;
                                case FLAG_LINK_ATTACHED:
                                    // Shifts past bit 30 must use 1L: an int shift count wraps
                                    // modulo 32, so 1 << 43 would set bit 11.
                                    flagValue |= 1L << 22;
                                    break;
                                case FLAG_POP_READ:
                                    flagValue |= 1 << 13;
                                    break;
                                case FLAG_DEFER_HANDLE:
                                    flagValue |= 1L << 43;
                                    break;
                                default:
                                    LOG.warn("unable migrate mail-flags: mid={}, flag={}, raw-flag={}", mail.getMailId(), flag.getType(), entry.getKey());
                                    break;
                            }
                        }
                        // Only read when the flags map is present.
                        Map<String, Object> ctrlsMap = (Map<String, Object>) mailMap.get("ctrls");
                        if (ctrlsMap != null) {
                            String ctrlStr = (String) ctrlsMap.get("RulesType");
                            if (ctrlStr != null) {
                                boolean isFaithMail = false;
                                // Bit 41 is set only when every rule item differs from "ntesfake"
                                // and "fake"; a fake item anywhere clears it and stops the scan.
                                String[] ruleItems = ctrlStr.trim().split(";");
                                for (String rule : ruleItems) {
                                    if (rule.equals("ntesfake") || rule.equals("fake")) {
                                        isFaithMail = false;
                                        break;
                                    } else {
                                        isFaithMail = true;
                                    }
                                }
                                
                                if (isFaithMail) {
                                    flagValue |= 1L << 41;
                                }
                            }
                        }
                        
                        // A zero mask is not written, so mails without flags keep their current
                        // hmail flags.
                        if (flagValue != 0L) {
                            FlagUpdateRegister flagRegister = new FlagUpdateRegister();
                            flagRegister.addMarks(flagValue);
                            ServiceFactory.getMailboxService().modifyMailFlags(mail.getMailboxId(), mail.getMailId(), flagRegister);
                        }
                    }

                    // set mail meta datas
                    Map<String, Object> mailMetaData = new HashMap<String, Object>();
                    if (attachmentType != 0) {
                        mailMetaData.put(MetaSubData.META_DATA_MAIL_ATTACHMENT_TYPE.getName(), attachmentType);
                    }

                    String rclStatus = MapUtils.getString(mailMap, "rclStatus");
                    LOG.info("rclStatus set={}", rclStatus);
                    // sync mail recall status
                    if (rclStatus != null) {
                        // Only recall codes 3, 4 and 5 are mapped; any other value is logged and
                        // no recall status is stored.
                        if ("3".equals(rclStatus)) {
                            mailMetaData.put(MetaSubData.META_DATA_MAIL_RECALL_STATUS.getName(), "SUCCESS");
                        } else if ("5".equals(rclStatus)) {
                            mailMetaData.put(MetaSubData.META_DATA_MAIL_RECALL_STATUS.getName(), "PARTSUC");
                        } else if ("4".equals(rclStatus)) {
                            mailMetaData.put(MetaSubData.META_DATA_MAIL_RECALL_STATUS.getName(), "FAIL");
                        } else {
                            LOG.warn("unknow rclStatus, mboxid={}, mailid={}", mail.getMailboxId(), mail.getMailId());
                        }
                    }

                    // sync mail extra
                    Object memo = mailMap.get("memo");
                    if (memo != null) {
                        mailMetaData.put(MetaSubData.META_DATA_MEMO.getName(), memo);
                    }

                    Object composeExtra = mailMap.get("composeExtra");
                    if (composeExtra instanceof Map) {
                        Object rcptOne = ((Map) composeExtra).get("showOneRcpt");
                        // Only a Boolean true is stored; a string "true" or any other value is
                        // ignored.
                        if (Boolean.TRUE.equals(rcptOne)) {
                            mailMetaData.put(MetaSubData.META_SHOW_ONE_RCPT.getName(), 1);
                        }

                    }
                    Object rootId = mailMap.get("rootid");
                    if (rootId != null) {
                        mailMetaData.put(MetaSubData.META_CM_ROOT_ID.getName(), rootId.toString());
                    }
                    Object encPwd = mailMap.get("encpwd");
                    if (encPwd != null) {
                        // The cm value is stored encrypted, never as received.
                        mailMetaData.put(MetaSubData.META_DATA_SECURITY_PASSWORD.getName(), PasswordChiperUtil.encrypt(encPwd.toString()));

                    }

                    // update mail meta data
                    ServiceFactory.getMailService().updateMailMetadata(mail.getMailboxId(), mail.getMailId(), mailMetaData);

                    MailFlags flag = new MailFlags(flagValue);
                    // A schedule flag with none of the three receipt flags means delivery is still
                    // pending, so the task is recreated on this side.
                    if (flag.isScheduleDelivery() && !flag.isRcptQueued() && !flag.isRcptSucceed() && !flag.isRcptFailed()) {
                        if (SysConfig.isScheduleTaskEnabled()) {
                            // Read again with the second argument true, after the flag and
                            // metadata updates above.
                            Mail schedMail = ServiceFactory.getMailService().getMail(hmailMid, true);
                            // Restores the "id:" prefix removed earlier.
                            String cmFullMid = "id:" + cmId;
                            this.migrateScheduledTask(cmFullMid, cmId, schedMail, sentDate, result);
                        }
                    }

                    // sync scheduled defer mail
                    Date defer = (Date) mailMap.get("defer");
                    // A non-negative defer time sets the delay. A missing or negative one cancels
                    // only if the hmail mail is currently deferred.
                    if (defer != null && defer.getTime() >= 0) {
                        ServiceFactory.getMailboxService().delayHandle(mail.getMailboxId(), mail.getMailId(), defer.getTime());
                    } else if ((defer == null || defer.getTime() < 0) && mail.isDeferHandle()) {
                        ServiceFactory.getMailboxService().cancelDelayHandle(mail.getMailboxId(), mail.getMailId());
                    }
                } catch (Exception ex) {
                    String cmId = (String) mailMap.get("id");
                    LOG.warn("sync migrated mail attrs failed, cm_mailid={}, account={}", cmId, this.cmAccountName);
                }
            }

            if (mailList.size() < requestLimit) {
                // no more
                break;
            } else if (lastReceivedTime > filterReceivedTime) {
                filterReceivedTime = lastReceivedTime;
            }
        }
    }

    /**
     * Reads the user tags from cm. Returns null rather than an empty list when there are none.
     */
    private List<CMMessageTag> readCMTags() throws Exception {
        CMListTagsRequest request = new CMListTagsRequest();
        request.setStats(false);
        request.setThreads(false);
        CMListTagsResponse response = new CMListTagsResponse();
        apiCaller.callFunc(request, response);
        List<List> tagList = response.getTags();
        if (tagList == null || tagList.isEmpty()) {
            LOG.trace("no user defined tags, account={}", this.cmAccountName);
            return null;
        }

        List<CMMessageTag> cmTags = new ArrayList<CMMessageTag>();
        for (List listObj : tagList) {
            CMMessageTag tag = new CMMessageTag();
            for (int i = 0; i < listObj.size(); i++) {
                // Each tag arrives as a positional list: name, attribute map, message count,
                // message size, thread count. Shorter lists leave the missing fields unset.
                switch (i) {
                    case 0:
                        tag.setName((String) listObj.get(i));
                        break;
                    case 1:
                        Map<String, Integer> attr = (Map<String, Integer>) listObj.get(i);
                        if (attr.containsKey("color")) {
                            tag.setColor(attr.get("color"));
                        }
                        if (attr.containsKey("show")) {
                            int show = attr.get("show");
                            // Any value other than 0 or 1 leaves show unset.
                            if (show == 1) {
                                tag.setShow(true);
                            } else if (show == 0) {
                                tag.setShow(false);
                            }
                        }
                        break;
                    case 2:
                        tag.setMessageCount((Integer) listObj.get(i));
                        break;
                    case 3:
                        tag.setMessageSize((Long) listObj.get(i));
                        break;
                    case 4:
                        tag.setThreadCount((Integer) listObj.get(i));
                        break;
                }
            }
            cmTags.add(tag);
        }
        return cmTags;
    }

}
