/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.agent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.dao.DaoException;
import com.netease.hmail.dao.ErrorCode;

import stub.MailboxFile;
import stub.TargetStore;

/**
 * A mailbox's agent accounts, in agents.json of its folder, and the uids each has fetched, in
 * agentmails.json (agent id to uid to flags).
 */
public class AgentServiceImpl {
    private static final String ACCOUNTS = "agents.json", MAILS = "agentmails.json";

    public List<AgentAccount> getAgentAccountList(Long mailboxId) throws DaoException {
        return MailboxFile.list(mailboxId, ACCOUNTS, AgentAccount.class);
    }

    /** The agent account of that remote address (compared ignoring case), or null. */
    public AgentAccount getAgentAccount(Long mailboxId, String email) throws DaoException {
        for (AgentAccount a : getAgentAccountList(mailboxId)) {
            if (a.getEmail().equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    /** Fails with ARGS_AGENT_ACCOUNT_EMAIL_EXIST when the mailbox has an agent of that address. */
    public AgentAccount createAgentAccount(Long mailboxId, Integer folderId, String email, String password,
            String server, int port, String name, long interval, long flags) throws DaoException {
        synchronized (TargetStore.class) {
            List<AgentAccount> list = getAgentAccountList(mailboxId);
            if (getAgentAccount(mailboxId, email) != null) {
                throw new DaoException(ErrorCode.ARGS_AGENT_ACCOUNT_EMAIL_EXIST, "agent account exists: " + email);
            }
            AgentAccount a = new AgentAccount();
            a.setAgentId(MailboxFile.nextId("agent"));
            a.setMailboxId(mailboxId);
            a.setFolderId(folderId);
            a.setEmail(email);
            a.setPassword(password);
            a.setServerAddress(server);
            a.setServerPort(port);
            a.setName(name);
            a.setInterval(interval);
            a.setFlagsValue(flags);
            list.add(a);
            MailboxFile.write(mailboxId, ACCOUNTS, list);
            return a;
        }
    }

    /** attrs: fid, password, server, port and AgentAccount.FIELD_FLAGS, as text. */
    public void updateAgentAccount(Long mailboxId, Long agentId, Map<String, String> attrs) throws DaoException {
        synchronized (TargetStore.class) {
            List<AgentAccount> list = getAgentAccountList(mailboxId);
            AgentAccount a = find(list, agentId);
            for (Map.Entry<String, String> e : attrs.entrySet()) {
                String v = e.getValue();
                if ("fid".equals(e.getKey())) {
                    a.setFolderId(Integer.valueOf(v));
                } else if ("password".equals(e.getKey())) {
                    a.setPassword(v);
                } else if ("server".equals(e.getKey())) {
                    a.setServerAddress(v);
                } else if ("port".equals(e.getKey())) {
                    a.setServerPort(Integer.parseInt(v));
                } else if (AgentAccount.FIELD_FLAGS.equals(e.getKey())) {
                    a.setFlagsValue(Long.parseLong(v));
                } else {
                    throw MailboxFile.error("unknown agent attribute " + e.getKey());
                }
            }
            MailboxFile.write(mailboxId, ACCOUNTS, list);
        }
    }

    /** Sets the given meta data entries; the others stay. */
    public void updateAgentAccountMetaData(Long mailboxId, Long agentId, Map<String, Object> meta)
            throws DaoException {
        synchronized (TargetStore.class) {
            List<AgentAccount> list = getAgentAccountList(mailboxId);
            find(list, agentId).getMetaData().putAll(meta);
            MailboxFile.write(mailboxId, ACCOUNTS, list);
        }
    }

    /** Removes the agent account and its fetched uids. */
    public void destroyAgentAccount(Long mailboxId, Long agentId) throws DaoException {
        synchronized (TargetStore.class) {
            List<AgentAccount> list = getAgentAccountList(mailboxId);
            list.remove(find(list, agentId));
            MailboxFile.write(mailboxId, ACCOUNTS, list);
            JSONObject mails = MailboxFile.object(mailboxId, MAILS);
            mails.remove(String.valueOf(agentId));
            MailboxFile.write(mailboxId, MAILS, mails);
        }
    }

    /** The uids the agent account has fetched, uid to mail. */
    public Map<String, AgentMail> getAgentMailsByAgentId(Long mailboxId, Long agentId) throws DaoException {
        find(getAgentAccountList(mailboxId), agentId);
        Map<String, AgentMail> result = new HashMap<String, AgentMail>();
        JSONObject uids = MailboxFile.object(mailboxId, MAILS).getJSONObject(String.valueOf(agentId));
        if (uids != null) {
            for (String uid : uids.keySet()) {
                result.put(uid, new AgentMail(uid, uids.getLongValue(uid)));
            }
        }
        return result;
    }

    /** Adds the uids with their flags to the agent account's fetched ones. */
    public void appendAllAgentMails(AgentMailRecord record, Map<String, Long> uidFlags) throws DaoException {
        synchronized (TargetStore.class) {
            find(getAgentAccountList(record.getMailboxId()), record.getAgentId());
            JSONObject mails = MailboxFile.object(record.getMailboxId(), MAILS);
            String key = String.valueOf(record.getAgentId());
            JSONObject uids = mails.containsKey(key) ? mails.getJSONObject(key) : new JSONObject();
            uids.putAll(uidFlags);
            mails.put(key, uids);
            MailboxFile.write(record.getMailboxId(), MAILS, mails);
        }
    }

    private static AgentAccount find(List<AgentAccount> list, Long agentId) throws DaoException {
        for (AgentAccount a : list) {
            if (a.getAgentId().equals(agentId)) {
                return a;
            }
        }
        throw MailboxFile.error("no agent account " + agentId);
    }
}
