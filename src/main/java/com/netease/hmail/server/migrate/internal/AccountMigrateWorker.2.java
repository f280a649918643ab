package com.netease.hmail.server.migrate.internal;

import com.netease.hmail.common.filter.Condition;
import com.netease.hmail.common.filter.HMailRulerManager;
import com.netease.hmail.common.filter.Rule;
import com.netease.hmail.common.filter.Rules;
import com.netease.hmail.common.filter.action.AutoReplyMailAction;
import com.netease.hmail.common.filter.action.RedirectMailAction;
import com.netease.hmail.common.utils.StringUtils;
import com.netease.hmail.dao.FlagUpdateRegister;
import com.netease.hmail.dao.MailRuleService;
import com.netease.hmail.dao.OrganizationService;
import com.netease.hmail.dao.account.AccountAssistAttrSet;
import com.netease.hmail.dao.account.AccountServiceImpl;
import com.netease.hmail.dao.account.Cos;
import com.netease.hmail.dao.account.CosServiceImpl;
import com.netease.hmail.dao.account.MailRule;
import com.netease.hmail.dao.account.enums.OverrideParam;
import com.netease.hmail.dao.mailbox.AntiSpamFolderMap;
import com.netease.hmail.dao.mailbox.Folder;
import com.netease.hmail.dao.mailbox.Mailbox;
import com.netease.hmail.dao.mailbox.MailboxServiceImpl;
import com.netease.hmail.server.migrate.AbstractAccountWorker;
import com.netease.hmail.server.migrate.cm.CMApiFuncCaller;
import com.netease.hmail.server.migrate.cm.CMGetAVOptionRequest;
import com.netease.hmail.server.migrate.cm.CMGetAVOptionResponse;
import com.netease.hmail.server.migrate.cm.CMGetMailRulesRequest;
import com.netease.hmail.server.migrate.cm.CMGetMailRulesResponse;
import com.netease.hmail.server.migrate.cm.CMGetUserAttrsRequest;
import com.netease.hmail.server.migrate.cm.CMGetUserAttrsResponse;
import com.netease.hmail.server.migrate.cm.data.CMDataRule;
import com.netease.hmail.server.migrate.utils.ApiUtil;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * 一个一个的同步任务
 */
public class AccountMigrateWorker extends AbstractAccountWorker {
    
    final MailboxServiceImpl mbSrv;
    
    CMApiFuncCaller apiCaller;
    
    private static final Logger LOG = LoggerFactory.getLogger(AccountMigrateWorker.class);    
    
    private static boolean needToCheckSubsets;
    
    protected final String currentCmDomain;
    
    /**
     * Used when converting cm rules that refer to cm folder ids.
     */
    Map<Long, Folder> cmFid2hmFolder = new HashMap<Long, Folder>();
    
    private final AccountServiceImpl accountSrv;
    private final CosServiceImpl cosSrv;
    private final OrganizationService orgSrv;
    private final MailRuleService mrSrv;
    
    private final ApiUtil apiUtil;

    private static final Set<String> userInfoAttr;

    private static final Set<String> webmailAttr;

    /**
     * Maps cm antivirus strategy strings to the stored byte values.
     */
    private static final Map<String, Byte> AV_ACIVE_2_DB_BYTE;

    /**
     * The order matters. Auto reply and forward write system filters before doMigrateMailRule
     * copies them into the new mail rule, and an unknown cos subset stops everything before any
     * setting is written.
     */
    private void doMigrateUserAttrsAndOptions() throws Exception {
        // the cos subsets of the cm account decide which hm mailbox flags are set
        Map<String, String> map = apiUtil.getUserAttr(this.accountName, "cos_subsets");
        String subsetsStr = map.get("cos_subsets");
        LOG.info("[doMigrateUserAttrsAndOptions] cm account cos_subset: {}",subsetsStr);
        if (subsetsStr != null) {
            // This flag is static and shared by every worker. When it is false, the subsets are
            // only logged.
            if (needToCheckSubsets) {
                checkSubsets(subsetsStr);
            }
        }

        Map<String, Object> attrs;
        CMGetUserAttrsRequest request = new CMGetUserAttrsRequest();
        for (String attr : userInfoAttr) {
            request.addAttr(attr);
        }
        CMGetUserAttrsResponse response = new CMGetUserAttrsResponse();
        apiCaller.callFunc(request, response);
        attrs = response.getRawAttrMap();
        if(attrs == null){
            attrs = new HashMap<String, Object>();
        }
        LOG.info("[doMigrateUserAttrsAndOptions] get cm user info attr: {}", attrs);
        // An empty map is passed when cm returns nothing.
        mbSrv.updateMailSettings(account.getMainAccountId(), attrs);
        LOG.info("[doMigrateUserAttrsAndOptions] success set hm user info attr");

        request = new CMGetUserAttrsRequest();
        for (String attr : webmailAttr) {
            request.addAttr(attr);
        }
        response = new CMGetUserAttrsResponse();
        apiCaller.callFunc(request, response);
        attrs = response.getRawAttrMap();
        if(attrs == null){
            attrs = new HashMap<String, Object>();
        }
        LOG.info("[doMigrateUserAttrsAndOptions] get cm webmail attr: {}", attrs);
        // The default has to go in before null values are stripped below. A null afterdel is
        // replaced by 1 rather than dropped.
        if (attrs.get("afterdel") == null) {
            LOG.warn("[doMigrateUserAttrsAndOptions] can not read WEBMAIL_AFTERDEL, set default:1");
            attrs.put("afterdel", 1);
        }
        // Entries whose value is null are removed before the write. So ntes_option read below is
        // either a real value or absent.
        Iterator<Map.Entry<String, Object>> attrIter = attrs.entrySet().iterator();
        while(attrIter.hasNext()){
            Map.Entry<String, Object> entry = attrIter.next();
            if(entry.getValue() == null){
                attrIter.remove();
            }
        }
        mbSrv.updateWebmailOptions(account.getMainAccountId(), attrs);
        LOG.info("[doMigrateUserAttrsAndOptions] success set hm webmail attr");

        Object optObj = attrs.get("ntes_option");
        if (optObj != null) {
            AntiSpamFolderMap asFolderMap = null;
            boolean openConversation = false;
            String deliver = optObj.toString();
            LOG.info("[doMigrateUserAttrsAndOptions] get cm deliver rule: {}",deliver);
            // The 11th character switches conversation mode, and anything other than '0' turns it
            // on. A shorter option string leaves it off.
            if (deliver.length() >= 11) {
                openConversation = (deliver.charAt(10) != '0');
            }
            if (deliver.length() >= 13) {
                asFolderMap = new AntiSpamFolderMap();
                // Only the 13th character counts, read as one digit whose low three bits pick
                // folders: 1 is subscribe, 2 advertisement and 4 spam. The fall-throughs below add
                // the bits up, so 6 gives spam and advertisement, and 9 masks to 1. A non-digit
                // character throws NumberFormatException.
                int i = Integer.parseInt(String.valueOf(deliver.charAt(12))) & 7; // mask 111
                switch (i) {
                case 1:
                    asFolderMap.setType2Folder(AntiSpamFolderMap.SPAM_TYPE.SUBSCRIBE, 1);
                    break;
                case 6:
                    asFolderMap.setType2Folder(AntiSpamFolderMap.SPAM_TYPE.SPAM, 1);
                case 2:
                    asFolderMap.setType2Folder(AntiSpamFolderMap.SPAM_TYPE.ADVERTISEMENT, 1);
                    break;
                case 7:
                    asFolderMap.setType2Folder(AntiSpamFolderMap.SPAM_TYPE.SPAM, 1);
                case 3:
                    asFolderMap.setType2Folder(AntiSpamFolderMap.SPAM_TYPE.ADVERTISEMENT, 1);
                    asFolderMap.setType2Folder(AntiSpamFolderMap.SPAM_TYPE.SUBSCRIBE, 1);
                    break;
                case 5:
                    asFolderMap.setType2Folder(AntiSpamFolderMap.SPAM_TYPE.SUBSCRIBE, 1);
                case 4:
                    asFolderMap.setType2Folder(AntiSpamFolderMap.SPAM_TYPE.SPAM, 1);
                    break;
                // A zero digit, or 8 masked to 0, leaves no folder map at all rather than an empty
                // one.
                default:
                    asFolderMap = null;
                    break;
                }
            }
            Mailbox mb = mbSrv.getMailbox(account.getMainAccountId());
            // The existing level and dispose are kept, and only the folder map comes from the cm
            // option.
            final String strategy = Mailbox.createAntiSpamMetaData(mb.getAntiSpamLevel(),
                    mb.getAntiSpamDispose(), asFolderMap);
            FlagUpdateRegister flagRegister = null;
            // Mark 13 is only ever added here. When conversation is off, the register passed on is
            // null.
            if (openConversation) {
                flagRegister = new FlagUpdateRegister();
                flagRegister.addMark(13);
            }
            mbSrv.updateFlagsAndAntiMetaData(mb.getMailboxId(), flagRegister, strategy, null);
            LOG.info("[doMigrateUserAttrsAndOptions] set hm mailbox {} {} "
                    + "mail-conversation, antiSpamMetaData: {}", mb.getMailboxId(),
                    openConversation ? "open" : "close", strategy);

        }else {
            LOG.warn("[doMigrateUserAttrsAndOptions] cm WEBMAIL_NTES_OPTION is null");
        }

        request = new CMGetUserAttrsRequest();
        request.addAttr("forwarddes");
        request.addAttr("forwardactive");
        request.addAttr("keeplocal");

        request.addAttr("refuselist");
        request.addAttr("safelist");
        request.addAttr("autorepmode");
        request.addAttr("junkfilter");
        request.addAttr("keepspamdays");
        request.addAttr("junkpic");
        request.addAttr("autoreptext");
        
        request.addAttr("pref_pop_agent_accounts");
        request.addAttr("pop_limit_day");
        
        request.addAttr("email");
        request.addAttr("primary_email");
        request.addAttr("dn_email");
        request.addAttr("user_creation_date");
        request.addAttr("@ou");
        
        request.addAttr("pref_quota");

        request.addAttr("perm_recall_mail");
        request.addAttr("perm_mail_fulltext_search");

        response = new CMGetUserAttrsResponse();
        apiCaller.callFunc(request, response);
        attrs = response.getRawAttrMap();
        if(attrs == null){
            attrs = new HashMap<String, Object>();  //attrs is null will cause NPE in muliple place below
        }
        LOG.info("[doMigrateUserAttrsAndOptions] get cm other attrs: {}", attrs);
        // auto reply
        doMigrateAutoReply(attrs);
        // auto forward
        Object obj = attrs.get("forwardactive");
        if (obj != null) {
            // The value must be a Number, and only exactly 1 enables forwarding. Any other number
            // writes the disabled rule.
            boolean enabled = ((Number) obj).intValue() == 1;
            if (enabled) {
                String forwardDes = (String) attrs.get("forwarddes");
                Number keepLocal = (Number) attrs.get("keeplocal");
                // A missing keeplocal means no local copy is kept.
                if (keepLocal == null) {
                    keepLocal = 0;
                }
                setAutoForward(account.getMainAccountId(), 1, forwardDes, keepLocal.intValue());
            } else {
                setAutoForward(account.getMainAccountId(), 0, null, 0);
            }
            LOG.info("[doMigrateUserAttrsAndOptions] set hm auto forward {} success", enabled ? "enabled" : "disabled");
        } else {
            LOG.info("[doMigrateUserAttrsAndOptions] cm auto forward attr null");
        }

        // anti-spam
        doMigrateAntispamOptions(attrs);
        doMigrateMailRule(attrs);
        doMigrateOthers(attrs);
        doMigrateSignatures();

        doMigrateAntivirusOptions();

        LOG.info("[doMigrateUserAttrsAndOptions] migrate all attrs success");
    }
    
    private void doMigrateOthers(Map<String, Object> attrs) throws Exception{
        // pop limit
        Object obj = attrs.get("pop_limit_day");
        if(obj != null){
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("pop-limit-day", obj);
            mbSrv.updateClientOptions(account.getMainAccountId(), map);
            LOG.info("[doMigrateUserAttrsAndOptions] migrate pop limit day: {}", obj);
        }
        obj = attrs.get("pref_quota");
        if(obj != null){
            final Cos cos = cosSrv.getCos(account.getCosId());
            // cm unit MB hmail byte
            final long extraMailboxSize = 1024L * 1024 * ((Integer) obj) - cos.getMailBoxSizeLimit();
            LOG.info("[doMigrateUserAttrsAndOptions] cm pref_quota: {}MB, cos mailbox size limit: {}B, set extraMailboxSize to: {}B",
                    obj, cos.getMailBoxSizeLimit(), extraMailboxSize);
            // Only a quota above the cos limit is written. A smaller or equal quota leaves the
            // stored extra size untouched.
            if(extraMailboxSize > 0){
                AccountAssistAttrSet attrSet = new AccountAssistAttrSet();
                attrSet.setExtraMailboxSizeLimit(extraMailboxSize);
                orgSrv.updateAccountAssistAttribute(account.getMainAccountId(), attrSet);
                LOG.info("[doMigrateUserAttrsAndOptions] update hm extraMailboxSize to: {}B",extraMailboxSize);
            }else{
                LOG.info("[doMigrateUserAttrsAndOptions] no more extraMailboxSize");
            }
        }
        obj = attrs.get("email");
        obj = attrs.get("primary_email");
        obj = attrs.get("dn_email");
        obj = attrs.get("user_creation_date");
        obj = attrs.get("@ou");
        obj = attrs.get("perm_recall_mail");
        obj = attrs.get("perm_mail_fulltext_search");
    }
    
    // maps cm cos subset ids to hm mailbox flags; an unknown id aborts the migration
    private void checkSubsets(String subsetsStr) throws Exception{
        if(StringUtils.isEmpty(subsetsStr)){
            return;
        }
        // Ids are compared exactly, without trimming, so " 17" counts as unknown and aborts.
        String[] arr = subsetsStr.split(",");
        FlagUpdateRegister flagRegister = new FlagUpdateRegister();
        boolean updateFlag = false;
        for(String id: arr){
            if("17".equals(id)){
                flagRegister.addMark(8);
                updateFlag = true;
            }
            else if("18".equals(id)) {
                flagRegister.addMark(7);
                updateFlag = true;
            }
            else if("19".equals(id)){
                flagRegister.addMark(8);
                flagRegister.addMark(7);
                updateFlag = true;
            }
            else if("33".equals(id)){
                // nothing to change
            } 
            else if("36".equals(id)){
                // nothing to change
            } 
            else if("39".equals(id)){
                // nothing to change
            }
            else if("28".equals(id)){
                // nothing to change
            }
            else if("38".equals(id)){
                // nothing to change
            }
            else if("37".equals(id)){
                // nothing to change
            }
            else if(("30".equals(id))){
                // nothing to change
            }else if(("40".equals(id))){
                // This override is written at once. A later unknown id still throws after it has
                // been stored.
                Map<String, Object> paramsMap = new HashMap<String, Object>();
                paramsMap.put(OverrideParam.PARAM_AS_RESTRICT_LEVEL.getName(), 1);
                accountSrv.updateOverrideParams(account.getMainAccountId(), paramsMap);
            }
            else{
                LOG.warn("[doMigrateUserAttrsAndOptions] unkonown cos set: {}", id);
                // The flags gathered so far are not written, because that only happens after the
                // loop.
                throw new Exception("doMigrateUserAttrsAndOptions_fail");
            }
        }
        // Id 19 sets both marks 8 and 7. Ids 33, 36-39, 28 and 30 leave the flags alone.
        if(updateFlag){
           mbSrv.updateFlagsAndAntiMetaData(account.getMainAccountId(), flagRegister, null, null);
           LOG.info("[doMigrateUserAttrsAndOptions] update hm cos flags: {}", updateFlag);
        }
    }
     
    /**
     * Rewrites system filter rule -200. Any old -200 rule is removed first, and a new one is added
     * only when forwarding is active with a non-empty destination. Disabling therefore just
     * deletes it, and other system filters stay.
     */
    private boolean setAutoForward(long mailboxId, int forwardActive, String forwardDes, int keeplocal)
            throws Exception {
        boolean isSuccess = false;
        try {
            Rules rules = null;
            Mailbox mb = mbSrv.getMailbox(mailboxId);
            Long ruleId = null;
            if (mb.getRuleId() != null) {
                ruleId = mb.getRuleId();
            }
            if (ruleId != null) {
                MailRule mr = mrSrv.getMailRule(ruleId, mailboxId);
                if (mr != null && StringUtils.isNotEmpty(mr.getSystemFilters())) {
                    rules = HMailRulerManager.getInstance().buildRulerFromString(mr.getSystemFilters());
                    rules.removeRule(-200);
                }
            }
            if (rules == null) {
                rules = new Rules();
            }
            if (forwardActive == 1 && StringUtils.isNotEmpty(forwardDes)) {
                Rule.RuleBuild rb = Rule.RuleBuild.newBuild("mb.forward", -200);
                rb.addCondition(Condition.ALWAYS_TRUE);
                // Any nonzero keeplocal keeps a copy in the local mailbox.
                rb.addAction(new RedirectMailAction(forwardDes, keeplocal == 0 ? false : true));
                rules.addRule(rb.build(true));
            }
            mbSrv.updateFilterRules(mailboxId, rules.toScript(), null);
        } catch (Exception ex) {
            LOG.trace("set auto forward error.", ex);
            throw ex;
        } finally {
            if (LOG.isDebugEnabled()) {
                LOG.debug("setAutoForward status={}", isSuccess);
            }
        }
        return true;
    }

    /**
     * Rewrites system filter rule -100 and always adds it back. When disabled, it is stored with
     * its disable mark set rather than removed.
     */
    private boolean setAutoReply(long mailboxId, boolean enabled, String replyContent, List<Condition> conditions)
            throws Exception {
        try {
            Rules rules = null;
            Mailbox mb = mbSrv.getMailbox(mailboxId);
            Long ruleId = null;
            if (mb.getRuleId() != null) {
                ruleId = mb.getRuleId();
            }
            if (ruleId != null) {
                MailRule mr = mrSrv.getMailRule(ruleId, mailboxId);
                if (mr != null && StringUtils.isNotEmpty(mr.getSystemFilters())) {
                    rules = HMailRulerManager.getInstance().buildRulerFromString(mr.getSystemFilters());
                    rules.removeRule(-100);
                }
            }
            if (rules == null) {
                rules = new Rules();
            }
            // A missing reply text is stored as an empty reply.
            if (replyContent == null) {
                replyContent = "";
            }
            Rule.RuleBuild rb = Rule.RuleBuild.newBuild("mb.reply", -100);
            if (conditions != null && !conditions.isEmpty()) {
                // Only the first condition is used. Its operands are yyyy-MM-dd dates, and they
                // are turned into epoch millisecond strings in the JVM's default time zone.
                Condition condition = conditions.get(0);
                
                // SimpleDateFormat is not thread-safe, so each call builds its own.
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
                List<String> operand = condition.getOperand();
                // A condition without operands adds no condition, so the reply applies to every
                // mail.
                if (operand != null && !operand.isEmpty()) {
                    Date date = dateFormatter.parse(operand.get(0));
                    Condition.ConditionBuilder builder = Condition.ConditionBuilder.newBuilder(condition.getField()).addOp(condition.getOp())
                            .addOperand(new Long(date.getTime()).toString());

                    // A second operand, when present, is the end date. A malformed date throws
                    // ParseException out of the method.
                    if (operand.size() > 1) {
                        Date end = dateFormatter.parse(operand.get(1));
                        builder.addOperand(new Long(end.getTime()).toString());
                    }

                    rb.addCondition(builder.build());
                }
            }
            rb.addAction(new AutoReplyMailAction(replyContent));

            Rule autoReplyRule = rb.build(true);
            if (!enabled) {
                autoReplyRule.setDisable(true);
            }
            rules.addRule(autoReplyRule);
            mbSrv.updateFilterRules(mailboxId, rules.toScript(), null);
        } catch (Exception ex) {
            LOG.error("set auto-reply error.", ex);
            throw ex;
        }

        return true;
    }
    
    private void doMigrateAntivirusOptions() throws Exception {
        CMGetAVOptionRequest avRequest = new CMGetAVOptionRequest();
        CMGetAVOptionResponse avResponse = new CMGetAVOptionResponse();
        apiCaller.callFunc(avRequest, avResponse);
        // Bit 1 notifies the user and bit 2 the sender, so both together give 3.
        byte antiVirusNoticeFlags = 0;
        if (avResponse.isNotifyUser()) {
            antiVirusNoticeFlags |= 1;
        }
        if (avResponse.isNotifySender()) {
            antiVirusNoticeFlags |= 2;
        }
        // A strategy value missing from AV_ACIVE_2_DB_BYTE is passed on as null.
        mbSrv.modifyAntiVirusSetting(account.getMainAccountId(), avResponse.isActive(),
                AV_ACIVE_2_DB_BYTE.get(avResponse.getStrategyOnSucceed()),
                AV_ACIVE_2_DB_BYTE.get(avResponse.getStrategyOnFailed()),
                AV_ACIVE_2_DB_BYTE.get(avResponse.getStrategyOnUndeterminded()), antiVirusNoticeFlags);
        LOG.info(
                "[doMigrateUserAttrsAndOptions] get cm account antivirus options and set to hm, isNotifyUser: {}, isNotifySender: {}, isActive: {}, StrategyOnSucceed: {}, StrategyOnFailed: {}, StrategyOnUndeterminded: {}",
                avResponse.isNotifyUser(), avResponse.isNotifySender(), avResponse.isActive(),
                avResponse.getStrategyOnSucceed(), avResponse.getStrategyOnFailed(), avResponse.getStrategyOnUndeterminded());
    }
    
    /**
     * Replaces the filter rules and the black and white lists with the cm data. The system filters
     * are read from the existing rule before the new rule is written.
     */
    private void doMigrateMailRule(Map<String, Object> attrs) throws Exception {
        // keep the existing system filters
        MailRule oldMr = null;
        Mailbox mb = mbSrv.getMailbox(account.getMainAccountId());
        if (mb.getRuleId() != null) {
            oldMr = mrSrv.getMailRule(mb.getRuleId(), mb.getMailboxId());
        }

        CMGetMailRulesRequest mrRequest = new CMGetMailRulesRequest();
        CMGetMailRulesResponse mrResponse = new CMGetMailRulesResponse();
        apiCaller.callFunc(mrRequest, mrResponse);
        MailRule mr = new MailRule(false);
        mr.setRelatedId(account.getMainAccountId());

        String blacks = (String) attrs.get("refuselist");
        if (blacks != null) {
            // The lists are split on commas without trimming, so spaces stay part of each address.
            String[] addrs = blacks.split(",");
            mr.addBlackAddress(addrs);
        }

        String whites = (String) attrs.get("safelist");
        if (whites != null) {
            String[] addrs = whites.split(",");
            mr.addWhiteAddress(addrs);
        }

        if (!mrResponse.getRuleList().isEmpty()) {
            Rules rulers = new Rules();
            for (CMDataRule cmRule : mrResponse.getRuleList()) {
                // A cm rule that converts to null is skipped. If there are no cm rules, the filter
                // rules stay unset.
                Rule rule = convertCMRuleToHMRule(cmRule, accountName, cmFid2hmFolder, currentCmDomain);
                if (rule != null) {
                    rulers.addRule(rule);
                }
            }
            mr.setFilterRules(rulers.toScript());
        }
        // Reply (-100) and forward (-200) were already written as system filters, so they are
        // copied over. Otherwise this new MailRule would drop them.
        if (oldMr != null) {
            mr.setSystemFilters(oldMr.getSystemFilters());
        }

        mbSrv.updateMailRule(mb.getMailboxId(), mr);
        LOG.info("[doMigrateUserAttrsAndOptions] doMigrateMailRule to hm success, blacks: {}, whites: {}, rules: {}, systemFilter: {}", blacks, whites, mr.getFilterRules(), mr.getSystemFilters());
    }

}
