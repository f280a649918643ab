/*
 * Changes a mailbox's filter rules through the rule RPC service as a read-modify-write. A get call
 * fetches the mailbox rule record; the FA_ID_NOT_FOUND code switches the later write from the
 * update method to the create method, and any other failure throws. setAutoReply rebuilds only the
 * system filter script around the auto-reply rule, while updateRules replaces the user filter
 * script and sets the black and white lists. The get uses executeWithoutCheck so the not-found
 * code can be inspected, and the write uses execute so any error is thrown.
 */
package com.netease.hmail.server.migrate.hmail;

import com.netease.hmail.common.filter.HMailRulerManager;
import com.netease.hmail.common.filter.Rule;
import com.netease.hmail.common.filter.Rules;
import com.netease.hmail.common.filter.action.AutoReplyMailAction;
import com.netease.hmail.common.utils.StringUtils;
import com.netease.hmail.dao.account.enums.RuleType;
import com.netease.hmail.session.rpc.RPCNameContants;
import com.netease.hmail.session.rpc.busi.rule.GetMailRuleReqParam;
import com.netease.hmail.session.rpc.busi.rule.MailRuleInfo;
import com.netease.hmail.session.rpc.busi.rule.MailRuleReqParam;
import com.netease.hmail.session.rpc.busi.rule.MailRuleRespContent;
import com.netease.hmail.session.rpc.impl.RPCRequest;
import com.netease.hmail.session.rpc.impl.RPCResponse;
import com.netease.hmail.web.common.RetCode;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HMailRuleRpcService extends HMailRpcService {
    private static final Logger LOG = LoggerFactory
            .getLogger(HMailRuleRpcService.class);

    /**
     * Enables or disables auto reply while keeping the other stored system filters. Example: a
     * stored script with rule A and an auto-reply rule becomes A plus a fresh auto-reply rule when
     * enabled, or just A when disabled.
     */
    public void setAutoReply(HmailApiOperator op, boolean enabled, String replyContent)
            throws Exception {
        try {
            MailRuleInfo updateInfo = new MailRuleInfo();
            boolean needCreate = false;
            Rules rulers = null;
            RPCRequest request = new RPCRequest(RPCNameContants.SERVICE_NAME_RULE, RPCNameContants.RULE_METHOD_GET);
            request.setUserForPrivilege(op.getUid());
            GetMailRuleReqParam pm = new GetMailRuleReqParam();
            request.setRequestParam(pm);
            MailRuleInfo info = new MailRuleInfo();
            // The lookup carries this operator's rule id as well as the mailbox id; updateRules
            // sends only the mailbox id.
            info.setRuleId(op.getRuleId());
            info.setRelatedId(op.getMailBoxId());
            info.setRuleType(RuleType.RULE_MAILBOX.getValue());
            pm.setRule(info);
            pm.setNoBlackList(true);
            pm.setNoWhiteList(true);
            pm.setUserAtDomain(op.getUid());
            RPCResponse resp = this.executeWithoutCheck(request);
            if (!resp.isSuccess()) {
                if (RetCode.FA_ID_NOT_FOUND.equals(resp.getErrorCode())) {
                    // 说明还没有创建autoreply
                    // 这个时候需要创建一个
                    // ruleid 由创建接口定义
                    updateInfo.setRuleId(null);
                    updateInfo.setRelatedId(op.getMailBoxId());
                    updateInfo.setRuleType(RuleType.RULE_MAILBOX.getValue());
                    needCreate = true;
                } else {
                    throw new RuntimeException("call rpc failed, code ="
                            + resp.getErrorCode());
                }
            } else {
                MailRuleRespContent ct = (MailRuleRespContent) resp.getResponseContent();
                info = ct.getRule();
                // Id, related id and type are copied from the stored record so that the write
                // targets it; the copied system filters are overwritten further down.
                updateInfo.setRuleId(info.getRuleId());
                updateInfo.setRelatedId(info.getRelatedId());
                updateInfo.setRuleType(info.getRuleType());
                updateInfo.setSystemFilters(info.getSystemFilters());
                // Only a non-empty stored script is parsed; otherwise rulers stays null and a new
                // Rules is started below.
                if (!StringUtils.isEmpty(info.getSystemFilters())) {
                    rulers = HMailRulerManager.getInstance().buildRulerFromString(info.getSystemFilters());
                    // -100 为自动回复规则的 id
                    rulers.removeRule(-100);
                }
            }
            // Also reached on the create path, where no stored script was read.
            if (rulers == null) {
                rulers = new Rules();
            }
            // 启用时重新添加自动回复规则
            if (enabled) {
                // A null reply text becomes an empty string so the action always gets a value.
                if (replyContent == null) {
                    replyContent = "";
                }
                // Uses the same id that removeRule targets above, which lets a later call find and
                // replace this rule.
                Rule.RuleBuild rb = Rule.RuleBuild.newBuild("mb.reply", -100);
                rb.addAction(new AutoReplyMailAction(replyContent));
                rulers.addRule(rb.build(true));
            }
            // When auto reply is disabled and nothing else was stored, this writes the script of
            // an empty Rules.
            updateInfo.setSystemFilters(rulers.toScript());
            if (needCreate) {
                request = new RPCRequest(RPCNameContants.SERVICE_NAME_RULE, RPCNameContants.RULE_METHOD_CREATE);
            } else {
                request = new RPCRequest(RPCNameContants.SERVICE_NAME_RULE, RPCNameContants.RULE_METHOD_UPDATE);
            }
            
            // The write identifies the user by session id, while the get used the uid for
            // privilege.
            request.setSid(op.getSid());
            MailRuleReqParam reqParam = new MailRuleReqParam();
            request.setRequestParam(reqParam);
            reqParam.setRule(updateInfo);
            reqParam.setUserAtDomain(op.getUid());
            resp = this.execute(request);
        } catch (Exception e) {
            LOG.error("setAutoReply failed, e=", e);
            throw e;
        }

    }
    
    /**
     * Returns without any RPC when there are no rules and both lists are empty. Only the parts
     * supplied are set on updateInfo: a null or empty rule list or an empty list string leaves
     * that field unset.
     */
    public void updateRules(HmailApiOperator op, List<Rule> ruleList, String blackList, String whiteList) throws Exception {
        try {
            if ( (ruleList==null || ruleList.isEmpty()) && StringUtils.isEmpty(blackList) && StringUtils.isEmpty(whiteList)) {
                return;
            }
            MailRuleInfo updateInfo = new MailRuleInfo();
            boolean needCreate = false;
            Rules rulers = null;
            RPCRequest request = new RPCRequest(RPCNameContants.SERVICE_NAME_RULE, RPCNameContants.RULE_METHOD_GET);
            request.setUserForPrivilege(op.getUid());
            GetMailRuleReqParam pm = new GetMailRuleReqParam();
            request.setRequestParam(pm);
            MailRuleInfo info = new MailRuleInfo();
            // No rule id is set, so the lookup is by mailbox id and rule type only.
            info.setRelatedId(op.getMailBoxId());
            info.setRuleType(RuleType.RULE_MAILBOX.getValue());
            pm.setRule(info);
            pm.setNoBlackList(true);
            pm.setNoWhiteList(true);
            pm.setUserAtDomain(op.getUid());
            RPCResponse resp = this.executeWithoutCheck(request);
            if (!resp.isSuccess()) {
                if (RetCode.FA_ID_NOT_FOUND.equals(resp.getErrorCode())) {
                    // 说明还没有创建规则
                    // 这个时候需要创建一个
                    // ruleid 由创建接口定义
                    updateInfo.setRuleId(null);
                    updateInfo.setRelatedId(op.getMailBoxId());
                    updateInfo.setRuleType(RuleType.RULE_MAILBOX.getValue());
                    needCreate = true;
                } else {
                    throw new RuntimeException("call rpc failed, code ="
                            + resp.getErrorCode());
                }
            } else {
                MailRuleRespContent ct = (MailRuleRespContent) resp.getResponseContent();
                info = ct.getRule();
                updateInfo.setRuleId(info.getRuleId());
                updateInfo.setRelatedId(info.getRelatedId());
                updateInfo.setRuleType(info.getRuleType());
                // The stored system filters are sent back unchanged with the write.
                updateInfo.setSystemFilters(info.getSystemFilters());
            }
            // A non-empty list becomes the whole user filter script; no stored user filters are
            // merged in.
            if (ruleList != null && !ruleList.isEmpty()) {
                rulers = new Rules();
                for (Rule rule : ruleList) {
                    rulers.addRule(rule);
                }
                updateInfo.setUserFilters(rulers.toScript());
            }
            
            if (!StringUtils.isEmpty(blackList)) {
                updateInfo.setBlackList(blackList);
            }
            if (!StringUtils.isEmpty(whiteList)) {
                updateInfo.setWhiteList(whiteList);
            }
            
            // The same create-or-update choice as in setAutoReply, driven by the not-found result
            // of the get.
            if (needCreate) {
                request = new RPCRequest(RPCNameContants.SERVICE_NAME_RULE, RPCNameContants.RULE_METHOD_CREATE);
            } else {
                request = new RPCRequest(RPCNameContants.SERVICE_NAME_RULE, RPCNameContants.RULE_METHOD_UPDATE);
            }
            
            request.setUserForPrivilege(op.getUid());
            MailRuleReqParam reqParam = new MailRuleReqParam();
            request.setRequestParam(reqParam);
            reqParam.setUserAtDomain(op.getUid());
            reqParam.setRule(updateInfo);
            resp = this.execute(request);
        } catch (Exception e) {
            LOG.error("updateRules failed, e=", e);
            throw e;
        }
    }   
}
