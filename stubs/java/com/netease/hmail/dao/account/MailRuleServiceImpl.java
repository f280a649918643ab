/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.account;

import java.io.File;
import java.io.IOException;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.dao.DaoException;
import com.netease.hmail.dao.ErrorCode;
import com.netease.hmail.dao.MailRuleService;

import stub.TargetStore;

/**
 * A mailbox has at most one rule, in mailboxes/<id>/rules.json: ruleId, relatedId, enabled,
 * filterRules and systemFilters (rule scripts); its black and white lists are those of
 * mailbox.json.
 */
public class MailRuleServiceImpl implements MailRuleService {

    @Override
    public MailRule getMailRule(Long ruleId, Long mailboxId) throws DaoException {
        synchronized (TargetStore.class) {
            JSONObject rule = stored(mailboxId);
            if (ruleId == null || !ruleId.equals(rule.getLong("ruleId"))) {
                return null;
            }
            MailRule mr = new MailRule(rule.getBooleanValue("enabled"));
            mr.setRelatedId(rule.getLong("relatedId"));
            mr.setFilterRules(rule.getString("filterRules"));
            mr.setSystemFilters(rule.getString("systemFilters"));
            try {
                JSONObject mailbox = TargetStore.readObject(new File(TargetStore.mailboxDir(mailboxId), "mailbox.json"));
                mr.addBlackAddress(strings(mailbox.getJSONArray("blackList")));
                mr.addWhiteAddress(strings(mailbox.getJSONArray("whiteList")));
            } catch (IOException e) {
                throw error(e);
            }
            return mr;
        }
    }

    private static String[] strings(JSONArray array) {
        return array == null ? new String[0] : array.toArray(new String[array.size()]);
    }

    /** The stored rule of the mailbox, empty when it has none. */
    public static JSONObject stored(Long mailboxId) throws DaoException {
        try {
            return TargetStore.readObject(file(mailboxId));
        } catch (IOException e) {
            throw error(e);
        }
    }

    /** Writes the mailbox's rule, giving it a rule id from the store when it has none. */
    public static void store(Long mailboxId, JSONObject rule) throws DaoException {
        try {
            if (rule.getLong("ruleId") == null) {
                rule.put("ruleId", TargetStore.nextId("rule"));
            }
            TargetStore.write(file(mailboxId), rule);
        } catch (IOException e) {
            throw error(e);
        }
    }

    /** The id of the mailbox's rule, or null when it has none. */
    public static Long ruleId(Long mailboxId) throws DaoException {
        return stored(mailboxId).getLong("ruleId");
    }

    private static File file(Long mailboxId) {
        return new File(TargetStore.mailboxDir(mailboxId), "rules.json");
    }

    private static DaoException error(Exception e) {
        return new DaoException(ErrorCode.BUSINESS_UNDEFINED_ERROR, String.valueOf(e));
    }
}
