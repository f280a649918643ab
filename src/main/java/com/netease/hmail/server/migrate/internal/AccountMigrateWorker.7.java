package com.netease.hmail.server.migrate.internal;

import cn.coremail.wmsvr.ExecutionContext;
import com.netease.hmail.common.parser.IMimeSplitter;
import com.netease.hmail.common.parser.MessageDescriptor;
import com.netease.hmail.common.parser.MimeParserFactory;
import com.netease.hmail.common.parser.io.IMessageIOHandler;
import com.netease.hmail.common.utils.PasswordChiperUtil;
import com.netease.hmail.common.utils.StringUtils;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.dao.mailbox.Folder;
import com.netease.hmail.dao.mailbox.MailServiceImpl;
import com.netease.hmail.dao.mailbox.MailboxServiceImpl;
import com.netease.hmail.dao.mailbox.SystemFolderHelper;
import com.netease.hmail.dao.mailbox.accessory.MailDelHistoryRecord;
import com.netease.hmail.dao.mailbox.enums.MailDelRecordType;
import com.netease.hmail.dao.mailbox.enums.MetaSubData;
import com.netease.hmail.dao.mailbox.mail.Mail;
import com.netease.hmail.dao.mailbox.mail.MailHelper;
import com.netease.hmail.dao.mailbox.mail.MailSummary;
import com.netease.hmail.dao.mailbox.mail.StoredIOHandler;
import com.netease.hmail.server.migrate.AbstractAccountWorker;
import com.netease.hmail.server.migrate.AccountMigrateResult;
import com.netease.hmail.server.migrate.cm.CMApiFuncCaller;
import com.netease.hmail.server.migrate.cm.CMGetMsgDataRequest;
import com.netease.hmail.server.migrate.cm.CMListDeletedMessagesRequest;
import com.netease.hmail.server.migrate.cm.CMListDeletedMessagesResponse;
import com.netease.hmail.server.migrate.cm.CMServiceProvider;
import com.netease.hmail.server.migrate.cm.GetUserRecoverStatusRequest;
import com.netease.hmail.server.migrate.cm.GetUserRecoverStatusResponse;
import com.netease.hmail.server.migrate.cm.data.CMDataFlag;
import com.tebie.cmapp.wmsvr.WmsvrFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Migration worker for one account, moving data from cm into hm.
 */
@SuppressWarnings("unchecked")
public class AccountMigrateWorker extends AbstractAccountWorker {

    protected final String cmAccountName;

    /**
     * Keys are cm folder ids taken as long, so lookups must use fid.longValue().
     * doSyncFolderDelete treats the values as the folders that still exist in cm.
     */
    Map<Long, Folder> cmFid2hmFolder = new HashMap<Long, Folder>();

    CMApiFuncCaller apiCaller;

    final CMServiceProvider cmProvider;

    final MailboxServiceImpl mbSrv;
    private final MailServiceImpl mailSrv;

    private static final Logger LOG = LoggerFactory.getLogger(AccountMigrateWorker.class);
    private static final Logger MAIL_LOG = LoggerFactory.getLogger("mails.migrate.log");

    /**
     * Copies deleted mails from the cm account into hm, but only when recovery is enabled there.
     * Failures while checking status or building the list end as one generic
     * "doMigrateRemovedMails_fail" exception. A failure on a single mail is logged and that mail
     * is skipped.
     */
    private void doMigrateRemovedMails(AccountMigrateResult result) throws Exception {
        //判断用户是否开启了邮件找回
        try {
            GetUserRecoverStatusRequest request = new GetUserRecoverStatusRequest();
            request.setAccount(cmAccountName);
            GetUserRecoverStatusResponse response = (GetUserRecoverStatusResponse) request.execute();
            if (response == null || !response.isResponseOk()) {
                LOG.error("[doMigrateRemovedMails] get user recover status failed");
                throw new Exception("doMigrateRemovedMails_fail");
            }

            // With recovery off, the method returns normally and migrates nothing.
            if (!response.isRecoverStatus()) {
                return;
            }
            LOG.info("[doMigrateRemovedMails] user open the recover options");

        } catch (Exception ex) {
            // Any failure, including the one thrown just above, is rethrown here under the same
            // message.
            LOG.error("[doMigrateRemovedMails] get user recover status failed, exception: {}", ex.getMessage());
            throw new Exception("doMigrateRemovedMails_fail");
        }

        //获取删除邮件列表
        try {
            //获取cm账号已删除邮件
            CMListDeletedMessagesRequest request = new CMListDeletedMessagesRequest();
            CMListDeletedMessagesResponse response = new CMListDeletedMessagesResponse();
            apiCaller.callFunc(request, response);
            if (response == null || !response.isResponseOk()) {
                LOG.error("[doMigrateRemovedMails] get deleted mails from cm failed");
                throw new Exception("doMigrateRemovedMails_fail");
            }
            List<Map> mailList = response.getMailList();
            if (mailList == null || mailList.isEmpty()) {
                LOG.info("[doMigrateRemovedMails] no deleted mails in cm");
                return;
            }

            //过滤已同步到hm的删除邮件
            Map<String, Map> cmDeletedMail = new HashMap<String, Map>();
            // Keys are the id with everything up to the first colon removed, e.g. "3:abc" becomes
            // "abc". An id with no colon, or a colon only at the start or end, is used whole, e.g.
            // ":abc" stays ":abc". Duplicate keys keep the last entry. A null id throws, and the
            // outer catch fails the whole pass.
            for (Map cmMail : mailList) {
                String cmId = (String) cmMail.get("id");
                String mid = cmId;
                int pos = mid.indexOf(':');
                if (pos > 0 && pos < mid.length() - 1) {
                    mid = mid.substring(pos + 1);//去掉冒号前的前缀
                }
                cmDeletedMail.put(mid, cmMail);
            }

            LOG.info("[doMigrateRemovedMails] {} deleted mails in cm", cmDeletedMail.size());
            if (cmDeletedMail.isEmpty()) {
                return;
            }

            // Removed ids are gathered from every folder and for every MailDelRecordType, so the
            // match below sees all removed mails in hm.
            List<Long> delMailIds = new LinkedList<Long>();
            //获取hm中所有的删除邮件
            Map<Integer, Folder> allFolders = ServiceFactory.getFolderService().getAllFolder(account.getMainAccountId());
            for (Integer fid : allFolders.keySet()) {
                for (MailDelRecordType type : MailDelRecordType.values()) {
                    List<Long> ids = mailSrv.findRemovedMailIdByFolderId(account.getMainAccountId(), fid, type, null);
                    if (ids == null || ids.isEmpty()) {
                        continue;
                    }
                    delMailIds.addAll(ids);
                }
            }

            //过滤已同步的删除邮件
            if (!delMailIds.isEmpty()) {
                List<MailSummary> removedMailSummary = mailSrv.getAllMailSummaries(account.getMainAccountId(), delMailIds,
                        true, true, null, true, false);
                // A null list aborts the whole pass, since without it already-migrated mails could
                // not be told apart.
                if (removedMailSummary == null) {
                    LOG.error("[doMigrateRemovedMails] get removed mails summary from hm failed");
                    throw new Exception("get removed mail summary failed");
                }

                //移走已存在的删除邮件
                for (MailSummary summ : removedMailSummary) {
                    // The stripped mid is what is passed to addMailForMigrate, and here it is
                    // compared with getOriginalUid. This is what lets a rerun skip deleted mails
                    // already migrated earlier.
                    if (cmDeletedMail.containsKey(summ.getOriginalUid())) {
                        cmDeletedMail.remove(summ.getOriginalUid());
                    }
                }
            }

            if (cmDeletedMail.isEmpty()) {
                LOG.info("[doMigrateRemovedMails] all deleted mail record has migrated");
                return;
            }

            LOG.info("[doMigrateRemovedMails] {} deleted mails need to sync into hm", cmDeletedMail.size());
            for (String cmMid : cmDeletedMail.keySet()) {
                MAIL_LOG.info("[doMigrateRemovedMails] migrating deleted mail {}", cmMid);
                try {
                    Map mailMap = cmDeletedMail.get(cmMid);
                    // fid and label0 are unboxed without null checks. A mail missing either
                    // throws, is logged below and is skipped.
                    Number fid = (Number) mailMap.get("fid");
                    Number label0 = (Number) mailMap.get("label0");
                    Map<String, Boolean> flagsMap = (Map<String, Boolean>) mailMap.get("flags");

                    // receivedDate is required. It is the fallback for sentDate and modifiedDate,
                    // and it is the arrival time passed to addMailForMigrate and the history
                    // record.
                    Date receiveDate = (Date) mailMap.get("receivedDate");//接收日期
                    if (receiveDate == null) {
                        throw new IOException("no receiveDate. account=" + cmAccountName);
                    }
                    Date sentDate = (Date) mailMap.get("sentDate");//发送日期
                    if (sentDate == null) {
                        MAIL_LOG.info("[doMigrateRemovedMails] mail {} sentDate missing, use receiveDate", cmMid);
                        sentDate = receiveDate;
                    }
                    Date modifyDate = (Date) mailMap.get("modifiedDate");//修改日期
                    if (modifyDate == null) {
                        MAIL_LOG.info("[doMigrateRemovedMails] mail {} modifyDate missing, use receiveDate", cmMid);
                        modifyDate = receiveDate;
                    }
                    Date defer = (Date) mailMap.get("defer");//延迟处理时间
                    List<String> tag = (List<String>) mailMap.get("tag");//邮件标签
                    Number priority = (Number) mailMap.get("priority");//优先级
                    Number backgroundColor = (Number) mailMap.get("backgroundColor");//背景颜色

                    Mail mail = MailHelper.createEmptyIncomingMail(false);
                    mail.setOrgId(account.getOrgId());
                    mail.setMailboxId(account.getMainAccountId());
                    mail.setModifyTime(modifyDate.getTime());

                    String subject = (String) mailMap.get("subject");//主题
                    mail.setSubject(subject);

                    String to = (String) mailMap.get("to");//收件人(MULTI_ADDRESS)
                    mail.setRecipient(to);

                    String from = (String) mailMap.get("from");//发件人(ADDRESS)
                    mail.setSender(from);

                    //设置文件夹
                    Folder folder = cmFid2hmFolder.get(fid.longValue());
                    Integer hmFolderId = null;
                    if (folder == null && SystemFolderHelper.isDynamicFolder(fid.intValue())) {
                        hmFolderId = fid.intValue(); //部分系统文件夹(如已发送)
                    } else if (folder == null) {
                        MAIL_LOG.warn("[doMigrateRemovedMails] cm folder id {}, not found hmail fodler, use inbox, mid: {}", fid, cmMid);
                        hmFolderId = 1; //收件箱
                    } else {
                        hmFolderId = folder.getFolderId();
                    }
                    mail.setFolderId(hmFolderId);

                    // byteValue keeps only the low 8 bits, e.g. a label0 of 300 is stored as 44.
                    mail.setLabel(label0.byteValue());//label
                    int mPriority = priority == null ? 3 : priority.intValue();//优先, 默认普通(3)
                    mail.setPriority(mPriority);
                    if (backgroundColor != null) {
                        mail.setBackgroundColor(backgroundColor.byteValue());//背景颜色
                    }

                    //设置邮件元数据
                    Map<String, Object> mailMetaData = new HashMap<String, Object>();

                    //设置Flags
                    Set<String> ownerAddress = null;
                    if (flagsMap != null) {
                        // Bit mask of attachment kinds: 0x1 for real, 0x2 for inline, 3 for both.
                        int attachmentType = 0;

                        for (Map.Entry<String, Boolean> entry : flagsMap.entrySet()) {
                            // Each flag adds one single-bit mask, e.g. 262144 is 2^18 and
                            // 8796093022208 is 2^43. FLAG_LOCKED is dropped, and unknown types are
                            // only logged.
                            CMDataFlag flag = new CMDataFlag(entry.getKey(), entry.getValue());
                            switch (flag.getType()) {
                            case FLAG_SCHEDUAL://定时发
                                mail.markFlags(2L);
                                break;
                            case FLAG_REPLIED://已回复
                                mail.markFlags(32L);
                                break;
                            case FLAG_FORWARDED://已转发
                                mail.markFlags(64L);
                                break;
                            case FLAG_DRAFT://草稿
                                mail.markFlags(128L);
                                break;
                            case FLAG_FLAGGED://邮件标旗
                                mail.markFlags(1024L);
                                break;
                            case FLAG_DELETED://已删除(未清除)
                                mail.markFlags(2048L);
                                break;
                            case FLAG_RCPT_QUEUED://正在发送
                                mail.markFlags(32768L);
                                break;
                            case FLAG_RCPT_FAILED://发送失败
                                mail.markFlags(131072L);
                                break;
                            case FLAG_RCPT_SUCCEED://发送成功
                                mail.markFlags(65536L);
                                break;
                            case FLAG_POP_READ://POP收取
                                mail.markFlags(8192L);
                                break;
                            case FLAG_READ://已读
                                mail.markFlags(1L);
                                break;
                            case FLAG_TOP://邮件置顶
                                mail.markFlags(262144L);
                                break;
                            case FLAG_ENCRYPTED://邮件是加密的
                                mail.markFlags(16L);
                                break;
                            case FLAG_SIGNED://邮件是签名的
                                mail.markFlags(8L);
                                break;
                            case FLAG_ATTACHED://带有附件
                                mail.markFlags(4L);
                                break;
                            case FLAG_LINK_ATTACHED://链接附件
                                mail.markFlags(4194304L);
                                break;
                            case FLAG_REAL_ATTACHED://真正附件
                                attachmentType |= 0x1;
                                break;
                            case FLAG_INLINE_ATTACHED://内嵌附件
                                attachmentType |= 0x02;
                                break;
                            case FLAG_LOCKED://邮件锁住(无法编辑的草稿)
                                //hmail暂无相关标记
                                break;
                            case FLAG_DEFER_HANDLE://邮件需要延迟处理
                                mail.markFlags(8796093022208L);
                                break;
                            default:
                                MAIL_LOG.warn("[doMigrateRemovedMails] unsupported cm mail flag: {}, raw-flag: {}, cm mail: {}", flag.getType(), entry.getKey(), cmMid);//不支持
                            }
                        }
                        // Any real or inline attachment sets flag 4, even when FLAG_ATTACHED was
                        // not sent.
                        if (attachmentType != 0) {
                            //先设为有附件
                            mail.markFlags(4L);
                            mailMetaData.put(MetaSubData.META_DATA_MAIL_ATTACHMENT_TYPE.getName(), attachmentType);
                        }
                    }

                    //邮件上下文属性
                    Map<String, Object> ctrlsMap = (Map<String, Object>) mailMap.get("ctrls");
                    if (ctrlsMap != null) {
                        String ctrlStr = (String) ctrlsMap.get("RulesType");//邮件来源
                        if (ctrlStr != null) {
                            boolean isFaithMail = false;
                            // Any "ntesfake" or "fake" item stops the scan with no mark. Otherwise
                            // at least one item sets flag 2^41. For example, "a;b" is marked and
                            // "a;fake" is not.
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
                                mail.markFlags(2199023255552L);
                            }
                        }
                    }

                    //其它
                    Object encPwd = mailMap.get("encpwd");
                    // The value's string form is stored only after PasswordChiperUtil.encrypt.
                    if (encPwd != null) {
                        //安全邮箱密码
                        mailMetaData.put(MetaSubData.META_DATA_SECURITY_PASSWORD.getName(),
                                PasswordChiperUtil.encrypt(encPwd.toString()));
                    }
                    Object memo = mailMap.get("memo");
                    if (memo != null) {
                        mailMetaData.put(MetaSubData.META_DATA_MEMO.getName(), memo);
                    }
                    Object composeExtra = mailMap.get("composeExtra");
                    if (composeExtra instanceof Map) {
                        Object rcptOne = ((Map) composeExtra).get("showOneRcpt");
                        if (Boolean.TRUE.equals(rcptOne)) {
                            mailMetaData.put(MetaSubData.META_SHOW_ONE_RCPT.getName(), 1); //1表示需要显示
                        }
                    }

                    Object accounts = mailMap.get("accounts");
                    // Owner addresses are trimmed, lowercased and deduplicated, and null entries
                    // are skipped. ownerAddress stays null when "accounts" is absent or not a
                    // List.
                    if (accounts instanceof List) {//邮件所属多账号(Account)
                        ownerAddress = new HashSet<String>();
                        for (Object v : (List) accounts) {
                            if (v == null) {
                                continue;
                            }
                            ownerAddress.add(StringUtils.trimToEmpty(v.toString()).toLowerCase());
                        }
                    }

                    Object rootId = mailMap.get("rootid");//根邮件id
                    if (rootId != null) {
                        mailMetaData.put(MetaSubData.META_CM_ROOT_ID.getName(), rootId.toString());
                    }

                    //设置已删除邮件标记
                    mailMetaData.put(MetaSubData.META_FAKE.getName(), new Integer(1)); //删除邮件
                    if (!mailMetaData.isEmpty()) {
                        mail.setMetaData(mailMetaData);
                    }

                    // On any Throwable the mail file is deleted as best effort, and cleanup errors
                    // are dropped so the first cause is the one reported. Non-Exception throwables
                    // are wrapped, so even an Error only skips this mail at the catch below.
                    try {
                        // This must run before addMailForMigrate, because it fills the mail's
                        // message descriptor.
                        readFakeMailData(cmMid, mail, true);//仅解析邮件头
                        Long mailId = mbSrv.addMailForMigrate(mail, receiveDate, cmMid, ownerAddress);
                        mail.setMailId(mailId);

                        //是否清除自动删除的邮件
                        Mail migratedMail = mailSrv.getMail(mailId, true);
                        if (migratedMail == null) {
                            throw new Exception("migrated fake mail failed. ");
                        }
                        if (!migratedMail.isRemoved()) {//未自动移到回收站
                            LOG.info("[doMigrateRemovedMails] remove removed_migrated mail, subj={}, rcpt={}, from={}, date={}", migratedMail.getSubject(),
                                    migratedMail.getRecipient(), migratedMail.getSender(), migratedMail.getSendTime());
                            mbSrv.removeMail(account.getMainAccountId(), mailId, MailDelRecordType.RM_TYPE_WEB.getValue(), "127.0.0.1");//记录到删除邮件列表
                        }
                        //记录到mail_del_history表
                        MailDelHistoryRecord delRecord = new MailDelHistoryRecord();
                        delRecord.setMailId(mailId);
                        delRecord.setMailboxId(account.getMainAccountId());
                        delRecord.setDelType(MailDelRecordType.RM_TYPE_WEB);

                        delRecord.setMailFrom(from);
                        delRecord.setSubject(subject);
                        delRecord.setUserEmail(cmAccountName);
                        delRecord.setArrivalTime(receiveDate.getTime());
                        delRecord.setSendTime(sentDate.getTime());
                        delRecord.setMailTo(to);
                        delRecord.setFolderId(hmFolderId);
                        ServiceFactory.getMailDelHistoryService().createDelRecord(delRecord);
                    } catch (Throwable th) {
                        try {
                            MailHelper.deleteMailFile(mail);
                        } catch (Throwable t) {
                        }
                        if (th instanceof Exception) {
                            throw (Exception) th;
                        } else {
                            throw new Exception(th);
                        }
                    }
                } catch (Exception ex) {
                    LOG.warn("[doMigrateRemovedMails] migrate deleted mail {} failed, exception: {}", cmMid, ex.getMessage());
                }
            }

            // This counts every candidate, including mails whose migration failed above.
            LOG.info("[doMigrateRemovedMails] finished, migrated deleted mails: {}", cmDeletedMail.size());
        } catch (Exception ex) {
            LOG.error("[doMigrateRemovedMails] failed when migrating deleted mails, exception: {}", ex.getMessage());
            throw new Exception("doMigrateRemovedMails_fail");
        }
    }

    /**
     * Fetches the raw message for mid through a cm function call, using mock servlet request and
     * response objects. When the call fails, the response is dropped and a 10-byte placeholder
     * buffer is parsed instead, so the mail is still stored. The exception is the FS_UNKNOWN
     * result code, which throws. Parse errors are logged at debug level and swallowed. With fake
     * set, only the header is parsed and a missing response is logged at info, not warn.
     */
    private void readFakeMailData(String mid, Mail mail, boolean fake) throws Exception {
        CMGetMsgDataRequest request = new CMGetMsgDataRequest();
        request.setMailId(mid);
        request.setPartId(null);

        MockHttpServletRequest mRequest = new MockHttpServletRequest();
        Map<String, Object> params = (Map<String, Object>) request.toApiParam();
        mRequest.setParameters(params);
        MockHttpServletResponse mResponse = new MockHttpServletResponse();
        try {
            // initContext must come before getCurrentContext. releaseContext sits in finally, so
            // the context is released even when callFunc throws or FS_UNKNOWN is raised.
            cmProvider.initContext(apiCaller.getSid(), null, mRequest, mResponse);
            ExecutionContext context = WmsvrFactory.getCurrentContext();
            context.callFunc(request.getFuncName(), null);
            if (!context.isResultOK()) {
                //设空, 已删除邮件可能连头部都不存在
                mResponse = null;
                if (context.getResultCode().equals("FS_UNKNOWN")) {
                    throw new IOException("readMailData failed: code=" + context.getResultCode());
                }
            }
        } finally {
            CMServiceProvider.releaseContext();
        }

        //写入并解析邮件
        MessageDescriptor msgDesc = mail.getMessageDescriptor();
        IMessageIOHandler ioHandler = new StoredIOHandler();
        try {
            byte[] emptyContent = new byte[10];
            if (mResponse == null) {
                if (fake) {
                    LOG.info("[doMigrateRemovedMails] readFakeMailData get msg response is null, mid={}", mid);
                } else {
                    LOG.warn("[doMigrateRemovedMails] readFakeMailData get msg response is null, mid={}", mid);
                }
            }
            IMimeSplitter splitter = MimeParserFactory.createStreamSplitter(new ByteArrayInputStream(mResponse == null ? emptyContent : mResponse.getContentAsByteArray()),
                    mail.getMessageDescriptor(), ioHandler);
            if (fake) {
                splitter.setOnlyMeassageHeader(true);
            }
            splitter.split(true);
        } catch (Exception ex) {
            LOG.debug(ex.getLocalizedMessage(), ex);
            return;
        } finally {
            ioHandler.endOutput(msgDesc);
        }

    }

    /**
     * Destroys hm folders that are not among the cmFid2hmFolder values. System folders and folders
     * that still hold mails are kept. Any exception is logged at info and swallowed, so folder
     * sync never fails the caller.
     */
    private void doSyncFolderDelete() {
        //同步文件夹删除
        if (cmFid2hmFolder == null || cmFid2hmFolder.isEmpty()) {
            LOG.info("[doSyncFolderDelete] no folder to sync");
            return;
        }

        try {
            Map<Integer, Folder> hmailAllFolders =
                    ServiceFactory.getFolderService().getAllFolder(account.getMainAccountId());

            //cm还有的文件夹
            Set<Integer> hmFolders = new HashSet<Integer>();
            for (Long cmfid : cmFid2hmFolder.keySet()) {
                // The set holds hm folder ids, the mapped values, not cm ids. A null value throws,
                // and the whole sync stops.
                hmFolders.add(cmFid2hmFolder.get(cmfid).getFolderId());
            }
            LOG.info("[doSyncFolderDelete] account has {} folders in cm and {} now in hm", hmFolders.size(), hmailAllFolders
                    .size());

            //检查hm中已存在而cm中已删除的文件夹
            int deletedFolder = 0;

            //比较是否需要同步删除
            for (Integer fid : hmailAllFolders.keySet()) {
                if (SystemFolderHelper.isSystemFolder(fid)) {//忽略系统文件夹
                    continue;
                }

                if (hmFolders.contains(fid)) {//cm中存在
                    continue;
                }

                List<Long> mailInFolder;
                mailInFolder = mailSrv.findMailIdByFolderId(account.getMainAccountId(), fid, (byte) (0), null, null);
                if (mailInFolder != null && !mailInFolder.isEmpty()) {
                    LOG.warn("[doSyncFolderDelete] folder {} in hmail cannot be deleted, it still has mails!", hmailAllFolders
                            .get(fid).getName(), fid);
                    continue;
                }

                //文件夹可以被删除
                LOG.info("[doSyncFolderDelete] folder {} is empty and ready to be deleted, fid={}", hmailAllFolders.get(fid)
                        .getName(), fid);
                // The count goes up before destroyFolder. If destroyFolder throws, the loop stops
                // and the remaining folders are left as they are.
                ++deletedFolder;
                ServiceFactory.getMailboxService().destroyFolder(account.getMainAccountId(), fid);
            }
            LOG.info("[doSyncFolderDelete] finished, deletedFolder: {}", deletedFolder);
        } catch (Exception ex) {
            LOG.info("[doSyncFolderDelete] failed, cause: {}", ex.getMessage());
        }
    }

}
