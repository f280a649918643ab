package com.netease.hmail.server.migrate.search.cm;

import com.netease.hmail.common.filter.Condition;
import com.netease.hmail.common.filter.HMailRulerManager;
import com.netease.hmail.common.filter.Rule;
import com.netease.hmail.common.filter.Rules;
import com.netease.hmail.common.filter.SieveField;
import com.netease.hmail.common.filter.action.AutoReplyMailAction;
import com.netease.hmail.common.filter.action.DiscardMailAction;
import com.netease.hmail.common.filter.action.FileIntoMailAction;
import com.netease.hmail.common.filter.action.MailAction;
import com.netease.hmail.common.filter.action.RedirectMailAction;
import com.netease.hmail.common.filter.action.RejectMailAction;
import com.netease.hmail.common.filter.action.SetFlagAction;
import com.netease.hmail.common.filter.action.SetLabelAction;
import com.netease.hmail.common.filter.action.SetMailPriorityAction;
import com.netease.hmail.common.utils.StringUtils;
import com.netease.hmail.dao.DaoException;
import com.netease.hmail.dao.MailboxService;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.dao.account.AccountServiceImpl;
import com.netease.hmail.dao.account.Cos;
import com.netease.hmail.dao.account.CosServiceImpl;
import com.netease.hmail.dao.account.MailRule;
import com.netease.hmail.dao.account.Signature;
import com.netease.hmail.dao.mailbox.Folder;
import com.netease.hmail.dao.mailbox.Mailbox;
import com.netease.hmail.dao.mailbox.MailboxServiceImpl;
import com.netease.hmail.dao.mailbox.enums.AntiSpamDispose;
import com.netease.hmail.dao.mailbox.enums.AntiSpamLevel;
import com.netease.hmail.dao.mailbox.enums.PicturesSafeLevel;
import com.netease.hmail.server.migrate.AbstractAccountWorker;
import com.netease.hmail.server.migrate.cm.CMApiFuncCaller;
import com.netease.hmail.server.migrate.cm.CMGetAVOptionRequest;
import com.netease.hmail.server.migrate.cm.CMGetAVOptionResponse;
import com.netease.hmail.server.migrate.cm.CMGetMailRulesRequest;
import com.netease.hmail.server.migrate.cm.CMGetMailRulesResponse;
import com.netease.hmail.server.migrate.cm.CMGetUserSignaturesRequest;
import com.netease.hmail.server.migrate.cm.CMGetUserSignaturesResponse;
import com.netease.hmail.server.migrate.cm.data.CMDataRule;
import com.netease.hmail.server.migrate.cm.data.CMDataRuleAccountCondition;
import com.netease.hmail.server.migrate.cm.data.CMDataRuleAction;
import com.netease.hmail.server.migrate.cm.data.CMDataRuleCondition;
import com.netease.hmail.server.migrate.cm.data.CMDataRuleDateCondition;
import com.netease.hmail.server.migrate.cm.data.CMDataRuleFromCondition;
import com.netease.hmail.server.migrate.cm.data.CMDataRuleNumCondition;
import com.netease.hmail.server.migrate.cm.data.CMDataRuleStrCondition;
import com.netease.hmail.server.migrate.cm.data.CMDataSignature;
import com.netease.hmail.web.common.utils.MapUtils;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountMigrateWorker extends AbstractAccountWorker {
    protected final String currentCmDomain;
    /**
     * Maps a CM folder id to the local folder used by move rules. Key 1 is the fallback target.
     */
    Map<Long, Folder> cmFid2hmFolder = new HashMap<>();
    CMApiFuncCaller apiCaller;
    private final AccountServiceImpl accountSrv;
    final MailboxServiceImpl mbSrv;
    private final CosServiceImpl cosSrv;

    private static final Logger LOG = LoggerFactory.getLogger(AccountMigrateWorker.class);

    /**
     * Maps a CM antivirus strategy string to its stored byte.
     */
    private static final Map<String, Byte> AV_ACIVE_2_DB_BYTE;

    /**
     * Source condition field name to Sieve field. Names not found here drop only their condition.
     */
    public static Map<String, SieveField> str2Field;

    /**
     * Source operator string to rule operator. Operators not found here drop the whole rule.
     */
    public static Map<String, Rule.Operator> str2Operator;


    private boolean setAutoForward(long mailboxId, int forwardActive, String forwardDes, int keeplocal)
            throws Exception {
        boolean isSuccess = false;
        MailboxService mbSrv = ServiceFactory.getMailboxService();
        try {
            Rules rules = null;
            Mailbox mb = mbSrv.getMailbox(mailboxId);

            Long ruleId = null;
            if (mb.getRuleId() != null) {
                ruleId = mb.getRuleId();
            }

            if (ruleId != null) {
                MailRule mr = ServiceFactory.getMailRuleService().getMailRule(ruleId, mailboxId);
                if (mr != null && StringUtils.isNotEmpty(mr.getSystemFilters())) {
                    rules = HMailRulerManager.getInstance().buildRulerFromString(mr.getSystemFilters());
                    // System filters hold both the forward rule (id -200) and the auto-reply rule
                    // (id -100). Only the old forward rule is removed, so the other system rules
                    // survive, and calling this again replaces the forward rule instead of adding
                    // a second one.
                    rules.removeRule(-200);
                }
            }

            if (rules == null) {
                rules = new Rules();
            }

            // When forwarding is off or has no destination, nothing is re-added, so the removal
            // above leaves the mailbox with no forward rule.
            if (forwardActive == 1 && StringUtils.isNotEmpty(forwardDes)) {
                Rule.RuleBuild rb = Rule.RuleBuild.newBuild("mb.forward", -200);
                rb.addCondition(Condition.ALWAYS_TRUE);
                rb.addAction(new RedirectMailAction(forwardDes, keeplocal != 0));
                rules.addRule(rb.build(true));
            }

            mbSrv.updateFilterRules(mailboxId, rules.toScript(), null);

        } catch (Exception ex) {
            LOG.trace("set auto forward error.", ex);
            throw ex;
        } finally {
            LOG.debug("setAutoForward status={}", isSuccess);
        }
        return true;
    }

    private boolean setAutoReply(long mailboxId, boolean enabled, String replyContent, List<Condition> conditions)
            throws Exception {
        MailboxService mbSrv = ServiceFactory.getMailboxService();
        try {
            Rules rules = null;
            Mailbox mb = mbSrv.getMailbox(mailboxId);
            Long ruleId = null;
            if (mb.getRuleId() != null) {
                ruleId = mb.getRuleId();
            }
            if (ruleId != null) {
                MailRule mr = ServiceFactory.getMailRuleService().getMailRule(ruleId, mailboxId);
                if (mr != null && StringUtils.isNotEmpty(mr.getSystemFilters())) {
                    rules = HMailRulerManager.getInstance().buildRulerFromString(mr.getSystemFilters());
                    // Removing id -100 first keeps a single auto-reply rule and leaves the forward
                    // rule (-200) and any other system rules in place.
                    rules.removeRule(-100);
                }
            }
            if (rules == null) {
                rules = new Rules();
            }
            if (replyContent == null) {
                replyContent = "";
            }
            Rule.RuleBuild rb = Rule.RuleBuild.newBuild("mb.reply", -100);
            // Only the first condition and its first operand are used. The operand must be in
            // yyyy-MM-dd form, which is the form convertCMRuleToHMRule writes for date conditions.
            // It is stored as epoch milliseconds for midnight in the default time zone. Any other
            // form throws ParseException, which aborts the whole update.
            if (conditions != null && !conditions.isEmpty()) {
                Condition condition = conditions.get(0);
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
                List<String> operand = condition.getOperand();
                if (operand != null && !operand.isEmpty()) {
                    Date date = dateFormatter.parse(operand.get(0));
                    rb.addCondition(
                            Condition.ConditionBuilder.newBuilder(condition.getField()).addOp(condition.getOp())
                                    .addOperand(new Long(date.getTime()).toString()).build());
                }
            }
            rb.addAction(new AutoReplyMailAction(replyContent));
            Rule autoReplyRule = rb.build(true);
            // A disabled rule is still stored, so the reply text is kept if the user turns it back
            // on.
            if (!enabled) {
                autoReplyRule.setDisable(true);
            }
            rules.addRule(autoReplyRule);

            mbSrv.updateFilterRules(mailboxId, rules.toScript(), null);
            return true;
        } catch (Exception ex) {
            LOG.error("set auto-reply error.", ex);
            throw ex;
        }
    }

    private void doMigrateAntivirusOptions() throws Exception {
        CMGetAVOptionRequest avRequest = new CMGetAVOptionRequest();
        CMGetAVOptionResponse avResponse = new CMGetAVOptionResponse();
        apiCaller.callFunc(avRequest, avResponse);
        // Bit 0x01 means notify the user and 0x02 means notify the sender. Both together give 3.
        byte antiVirusNoticeFlags = 0;
        if (avResponse.isNotifyUser()) {
            antiVirusNoticeFlags |= 0x01;
        }
        if (avResponse.isNotifySender()) {
            antiVirusNoticeFlags |= 0x02;
        }

        // Strategy strings are translated through AV_ACIVE_2_DB_BYTE. A string that is not in the
        // map passes null.
        mbSrv.modifyAntiVirusSetting(account.getMainAccountId(), avResponse.isActive(),
                AV_ACIVE_2_DB_BYTE.get(avResponse.getStrategyOnSucceed()),
                AV_ACIVE_2_DB_BYTE.get(avResponse.getStrategyOnFailed()),
                AV_ACIVE_2_DB_BYTE.get(avResponse.getStrategyOnUndeterminded()), antiVirusNoticeFlags);
    }

    private void doMigrateMailRule(Map<String, Object> attrs) throws Exception {
        MailRule oldMr = null;
        Mailbox mb = mbSrv.getMailbox(account.getMainAccountId());
        if (mb.getRuleId() != null) {
            oldMr = ServiceFactory.getMailRuleService().getMailRule(mb.getRuleId(), mb.getMailboxId());
        }

        CMGetMailRulesRequest mrRequest = new CMGetMailRulesRequest();
        CMGetMailRulesResponse mrResponse = new CMGetMailRulesResponse();
        apiCaller.callFunc(mrRequest, mrResponse);

        MailRule mr = new MailRule(false);
        mr.setRelatedId(account.getMainAccountId());

        String blacks = (String) attrs.get("refuselist");
        if (blacks != null) {
            // Entries are split on commas without trimming, so "a, b" keeps the leading space on "
            // b".
            String[] addrs = blacks.split(",");
            mr.addBlackAddress(addrs);
        }
        String whites = (String) attrs.get("safelist");
        if (whites != null) {
            String[] addrs = whites.split(",");
            mr.addWhiteAddress(addrs);
        }
        // Rules that fail conversion (null) are skipped. With an empty rule list, no filter script
        // is set on the new MailRule.
        if (!mrResponse.getRuleList().isEmpty()) {
            Rules rulers = new Rules();
            for (CMDataRule cmRule : mrResponse.getRuleList()) {
                Rule rule = convertCMRuleToHMRule(cmRule, accountName, cmFid2hmFolder, currentCmDomain);
                if (rule != null) {
                    rulers.addRule(rule);
                }
            }
            mr.setFilterRules(rulers.toScript());
        }

        // The new MailRule replaces the old one. The system filters (forward and auto-reply) are
        // copied over so this step does not wipe what setAutoForward and setAutoReply wrote.
        if (oldMr != null) {
            mr.setSystemFilters(oldMr.getSystemFilters());
        }
        mbSrv.updateMailRule(mb.getMailboxId(), mr);
    }

    @SuppressWarnings("unchecked")
    private void doMigrateAutoReply(Map<String, Object> attrs) throws Exception {
        CMGetMailRulesRequest mrRequest = new CMGetMailRulesRequest();
        mrRequest.enableAutoReply();
        CMGetMailRulesResponse mrResponse = new CMGetMailRulesResponse();
        apiCaller.callFunc(mrRequest, mrResponse);

        // The loop always breaks after the first rule. If that rule has no AutoReplyMailAction as
        // its first action, nothing is migrated, and the attrs fallback below is not tried either.
        if (!mrResponse.getRuleList().isEmpty()) {
            // only the first auto-reply rule is migrated
            for (CMDataRule cmRule : mrResponse.getRuleList()) {
                Rule rule = convertCMRuleToHMRule(cmRule, accountName, cmFid2hmFolder, currentCmDomain);
                if (rule != null && rule.getAcitonList() != null && !rule.getAcitonList().isEmpty()) {
                    MailAction action = (MailAction) rule.getAcitonList().get(0);
                    if (action instanceof AutoReplyMailAction) {
                        AutoReplyMailAction replyMailAction = (AutoReplyMailAction) action;
                        if (LOG.isTraceEnabled()) {
                            LOG.trace("AutoReplyMailAction:{}", replyMailAction.getReplyContent());
                        }
                        Cos cos = cosSrv.getCos(account.getCosId());
                        // When the class of service disallows auto-reply, the text is still
                        // migrated but the rule is stored disabled.
                        if (cos.isEnableAutoReply()) {
                            setAutoReply(account.getMainAccountId(), cmRule.isDisabled() ? false : true,
                                    replyMailAction.getReplyContent(), rule.getConditions());
                        } else {
                            setAutoReply(account.getMainAccountId(), false, replyMailAction.getReplyContent(),
                                    rule.getConditions());
                        }
                    }
                }
                break;
            }
        } else {
            LOG.info("get autoreply from old method,using attrs");
            Object obj = attrs.get("autorepmode");
            if (obj != null) {
                int autoRepMode = ((Number) obj).intValue();
                String autoRepText = (String) attrs.get("autoreptext");
                if (autoRepMode == 1) {
                    setAutoReply(account.getMainAccountId(), true, autoRepText, null);
                } else if (autoRepMode == 0) {
                    setAutoReply(account.getMainAccountId(), false, autoRepText, null);
                }
            }
        }
    }

    private void doMigrateAntispamOptions(Map<String, Object> attrs) throws DaoException {
        Object obj = attrs.get("junkfilter");
        // Absent keys default to 0, except keepspamdays, which defaults to -1 so an absent value
        // cannot match 7 or 0.
        int junkFilter = (obj == null ? 0 : ((Number) obj).intValue());
        obj = attrs.get("keepspamdays");
        int keepSpamDays = (obj == null ? -1 : ((Number) obj).intValue());
        obj = attrs.get("junkpic");
        int junkPic = (obj == null ? 0 : ((Number) obj).intValue());

        AntiSpamLevel spamLevel = AntiSpamLevel.DEFAULT;
        // junkfilter 0 maps to LOW only with a 7-day keep period, and to DEFAULT otherwise. Values
        // 1 and 2 map to MIDDLE and HIGH. Anything else stays DEFAULT.
        if (junkFilter == 0 && keepSpamDays == 7) {
            spamLevel = AntiSpamLevel.LOW;
        } else if (junkFilter == 0 && keepSpamDays != 7) {
            spamLevel = AntiSpamLevel.DEFAULT;
        } else if (junkFilter == 1) {
            spamLevel = AntiSpamLevel.MIDDLE;
        } else if (junkFilter == 2) {
            spamLevel = AntiSpamLevel.HIGH;
        }

        AntiSpamDispose spamDispose = AntiSpamDispose.RESERVE;
        // A keep period of 0 destroys spam whatever the level.
        if (keepSpamDays == 0) {
            spamDispose = AntiSpamDispose.DESTROY;
        }

        PicturesSafeLevel picLevel = PicturesSafeLevel.DISPLAY_ALL;
        // junkpic 1 hides pictures in spam and 2 hides all pictures. Other values show all.
        if (junkPic == 1) {
            picLevel = PicturesSafeLevel.DISABLE_SPAM;
        } else if (junkPic == 2) {
            picLevel = PicturesSafeLevel.DISABLE_ALL;
        }

        mbSrv.modifyAntiSpamSetting(account.getMainAccountId(), spamLevel, spamDispose, picLevel);
    }

    private void doMigrateSignatures() throws Exception, DaoException {
        CMGetUserSignaturesRequest usRequest = new CMGetUserSignaturesRequest();
        usRequest.setFilterHtml(false);
        CMGetUserSignaturesResponse usResponse = new CMGetUserSignaturesResponse();
        apiCaller.callFunc(usRequest, usResponse);

        // A null list returns before anything is deleted, so existing signatures stay. An empty
        // list still goes on to delete them all.
        if (usResponse.getSignList() == null) {
            return;
        }
        Integer defaultIndex = null;
        List<Signature> signList = new ArrayList<Signature>(usResponse.getSignList().size());
        for (CMDataSignature cmSign : usResponse.getSignList()) {
            Signature sign = new Signature();
            sign.setMailboxId(account.getMainAccountId());
            sign.setName(cmSign.getName());
            if (cmSign.isHtml()) {
                sign.setContent(cmSign.getContent());
            } else {
                // Plain-text signatures are wrapped in pre tags so their line breaks survive as
                // HTML.
                sign.setContent("<pre>" + cmSign.getContent() + "</pre>");
            }
            // Only the first signature marked default is used.
            if (defaultIndex == null && cmSign.isDefault()) {
                defaultIndex = signList.size(); // 找到第一个默认签名
            }
            signList.add(sign);
        }
        // Existing signatures are removed before the new ones are created, so a rerun does not
        // duplicate them.
        accountSrv.destroyAllSignatures(account.getMainAccountId());
        if (signList != null && !signList.isEmpty()) {
            signList = accountSrv.createSignatureForMigrate(account.getMainAccountId(), signList);
            if (defaultIndex != null) {
                Map<String, Object> map = new HashMap<String, Object>();
                // The default is picked by its input position, so the returned list must keep the
                // input order.
                map.put("signatureId", signList.get(defaultIndex).getId());
                mbSrv.updateMailSettings(account.getMainAccountId(), map);
            }
        }
    }

    private static Rule convertCMRuleToHMRule(CMDataRule cmRule, String accountName,
            Map<Long, Folder> cmFid2hmFolder, String currentCmDomainName) throws IOException {
        // includes "@"
        String emailPostfix = currentCmDomainName == null ? null : ("@" + currentCmDomainName);
        String originDomain = null;

        // A domain ending in ".hmail" is mapped back to its base, e.g. "a.com.hmail" becomes
        // "a.com", so addresses under it are rewritten.
        if (currentCmDomainName != null && currentCmDomainName.endsWith(".hmail")) {
            originDomain = currentCmDomainName.substring(0, currentCmDomainName.length() - ".hmail".length());
        } else {
            originDomain = currentCmDomainName;
        }

        int id = cmRule.getId();
        String name = escapse(cmRule.getName());
        Rule.RuleBuild ruleBb = Rule.RuleBuild.newBuild(name, id).addDisable(cmRule.isDisabled())
                .addContinue(cmRule.isContinue());
        List<CMDataRuleCondition> conditions = cmRule.getCondList();
        if (conditions != null && conditions.size() > 0) {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
            for (CMDataRuleCondition cmCond : conditions) {
                SieveField field = str2Field.get(cmCond.getField());
                // An unmapped field drops only this condition, so the rule may end up matching
                // more mail than before.
                if (field == null) {
                    continue;
                }
                Rule.Operator op = str2Operator.get(cmCond.getOperator());
                if (op == null) {
                    // An unmapped operator drops the whole rule, not just this condition. Callers
                    // skip null results.
                    return null;
                }
                // Account conditions are always stored as IN, whatever operator the source used.
                // The negation flag below still applies.
                if (field == SieveField.ACCOUNTS) {
                    op = Rule.Operator.IN;
                }
                boolean isNot = false;
                // Negation is carried only by these two operator strings. The mapped operator
                // itself stays positive.
                if ("!=".equals(cmCond.getOperator()) || "excludes".equals(cmCond.getOperator())) {
                    isNot = true;
                }

                Condition retCond = Condition.ConditionBuilder.newBuilder(field).addOp(op).build();
                retCond.setNot(isNot);
                if (cmCond instanceof CMDataRuleFromCondition) {
                    CMDataRuleFromCondition fCond = (CMDataRuleFromCondition) cmCond;
                    retCond.setIgnoreCase(fCond.isIgnoreCase());
                    retCond.addOperand(esacpseOprand(fCond.getOperator(), fCond.getOperand()));
                } else if (cmCond instanceof CMDataRuleNumCondition) {
                    CMDataRuleNumCondition nCond = (CMDataRuleNumCondition) cmCond;
                    retCond.addOperand(nCond.getOperand().toString());
                } else if (cmCond instanceof CMDataRuleDateCondition) {
                    CMDataRuleDateCondition dCond = (CMDataRuleDateCondition) cmCond;
                    if (dCond.getOperand() != null) {
                        retCond.addOperand(dateFormatter.format(dCond.getOperand()));
                    }

                    if (dCond.getSecondOperand() != null) {
                        retCond.addOperand(dateFormatter.format(dCond.getSecondOperand()));
                    }
                } else if (cmCond instanceof CMDataRuleAccountCondition) {
                    CMDataRuleAccountCondition aCond = (CMDataRuleAccountCondition) cmCond;
                    List<String> accounts = aCond.getOperand();
                    // An account condition with no accounts is dropped, not added with no
                    // operands.
                    if (accounts == null || accounts.isEmpty()) {
                        continue;
                    }
                    for (String str : accounts) {
                        if (emailPostfix != null && str.length() > emailPostfix.length()) {
                            int toffset = str.length() - emailPostfix.length();
                            if (str.regionMatches(true, toffset, emailPostfix, 0, emailPostfix.length())) {
                                str = str.substring(0, toffset) + "@" + originDomain;
                            }
                        }
                        retCond.addOperand(str);
                    }
                } else if (cmCond instanceof CMDataRuleStrCondition) {
                    CMDataRuleStrCondition sCond = (CMDataRuleStrCondition) cmCond;
                    retCond.setIgnoreCase(sCond.isIgnoreCase());
                    retCond.addOperand(esacpseOprand(sCond.getOperator(), sCond.getOperand()));
                } else {
                    // Unknown condition types are dropped, but the rest of the rule is kept.
                    LOG.warn("unknown mail rule: rule_id={}, rule_name={}, account={}", id, name, accountName);
                    continue;
                }
                ruleBb.addCondition(retCond);
            }
        }

        List<CMDataRuleAction> actions = cmRule.getActionList();
        if (actions != null) {
            for (CMDataRuleAction action : actions) {
                String type = action.getType();
                LOG.info("convertCMRuleToHMRule:{}", type);
                Map<String, Object> params = action.getParams();
                // An empty map lets the params.get calls below return null instead of failing.
                if (params == null) {
                    params = new HashMap<String, Object>();
                }

                MailAction hmAction;
                if ("discard".equals(type)) {
                    hmAction = new DiscardMailAction();
                } else if ("reject".equals(type)) {
                    String content = (String) params.get("content");
                    hmAction = new RejectMailAction(content);

                } else if ("forward".equals(type)) {
                    // @"target" : (bool)"keepLocal"
                    String target = (String) params.get("target");
                    Boolean keepLocal = (Boolean) params.get("keepLocal");
                    hmAction = new RedirectMailAction(target);

                    // A missing keepLocal counts as true. Only an explicit false skips the local
                    // copy. The copy is filed into folder 1 and is added ahead of the redirect.
                    if (!Boolean.FALSE.equals(keepLocal)) {// keepLocal选项为False后才不保存
                        FileIntoMailAction fileIntoAction = new FileIntoMailAction(1);
                        ruleBb.addAction(fileIntoAction);
                    }
                } else if ("reply".equals(type)) {
                    String content = (String) params.get("content");
                    hmAction = new AutoReplyMailAction(content);
                } else if ("move".equals(type)) {
                    Number target = (Number) params.get("target");
                    // A move with no target falls back to CM folder id 1.
                    if (target == null) {
                        LOG.warn("move rule with NULL target. account={}", accountName);
                        target = 1;
                    }
                    // TODO:移动到目录，有可能cm的目录不存在
                    Folder folder = cmFid2hmFolder.get(target.longValue());
                    // A key that is present with a null value is a fatal error for this rule and
                    // aborts conversion. An absent key falls back to the folder mapped from CM id
                    // 1.
                    if (folder == null) {
                        if (cmFid2hmFolder.containsKey(target.longValue())) {
                            throw new IOException(
                                    "can not migrate mail_rule_move: missing target folder, cm_folder exist. cm_fid="
                                            + target + ", account=" + accountName);
                        } else {
                            LOG.warn("can not migratxe mail_rule_move: missing target folder. cm_fid=" + target
                                    + ", account=" + accountName);
                            folder = cmFid2hmFolder.get(1L);
                        }
                    }
                    hmAction = new FileIntoMailAction(folder.getFolderId());
                } else if ("flags".equals(type)) {
                    LOG.info("convertCMRuleToHMRule: params {}", params);
                    Map value = MapUtils.getMap(params, "value");
                    if (value == null) {
                        continue;
                    }
                    Boolean read = MapUtils.getBool(value, "read");
                    Boolean top = MapUtils.getBool(value, "top");
                    String priority = MapUtils.getString(value, "priority");
                    String label0 = MapUtils.getString(value, "label0");
                    long mailflags = 0;
                    // The presence of read or top sets its bit, even when the value is false. Both
                    // together give 0x40001.
                    if (read != null) {
                        mailflags |= 0x01;
                    }
                    if (top != null) {
                        mailflags |= 0x40000;
                    }
                    if (mailflags != 0) {
                        hmAction = new SetFlagAction(mailflags);
                        hmAction.setDisable(action.isDisabled());
                        ruleBb.addAction(hmAction);
                    }
                    if (label0 != null) {
                        // Label and priority must parse as a byte (-128..127), otherwise
                        // NumberFormatException aborts the conversion.
                        hmAction = new SetLabelAction(Byte.parseByte(label0));
                        hmAction.setDisable(action.isDisabled());
                        ruleBb.addAction(hmAction);
                    }
                    if (priority != null) {
                        hmAction = new SetMailPriorityAction(Byte.parseByte(priority));
                        hmAction.setDisable(action.isDisabled());
                        ruleBb.addAction(hmAction);
                    }
                    // Each flag action has already been added with its own disable state, so the
                    // shared add below is skipped.
                    continue;
                } else {
                    LOG.warn("convertCMRuleToHMRule: unsupported action type{}", type);
                    continue;
                }
                // The disable state is taken from the source action on every path that reaches
                // this line.
                hmAction.setDisable(action.isDisabled());
                ruleBb.addAction(hmAction);
            }
        }

        return ruleBb.build();
    }

}
