/*
 * Stand-in support: the target mail server's RPC service, answered in-process for the RPC
 * client stand-in (com.netease.hmail.session.rpc.io.RPCSynchCaller) over the target store
 * (stub.TargetStore) through the data-layer stand-ins, so what RPC writes is what the data-layer
 * jobs read. A request names its account by user for privilege or by the sid of a session that
 * misc.login opened (the rule calls, whose parameters name their account as userAtDomain, may
 * name it that way alone); an unknown account answers FA_USER_NOT_FOUND, a missing or unknown sid
 * FA_INVALID_SESSION, an unknown service.method FA_UNKNOWN_FUNCTION, a store failure
 * FA_SERVER_ERROR. A mail's unique id (mailUniqueId) is its mail id in the store; the source
 * mail id it was migrated from is its uniqueId in the mail meta (originUniqueId over RPC).
 * Names served (RPCNameContants): misc.login; user.getAccount, setAttrs (merged into mailbox.json
 * mailSettings), getSignatures, deleteSignatures, createSignatures (signatures.json; the default
 * one is mailSettings.signatureId), listDeliveryHistory (deliverystatus.json); folder.getAllFolders,
 * createFolders; mbox.searchMessages (mails of searchindex.json not removed whose message, subject
 * or sender holds the pattern); pab.getAllGroups (with the system groups, reserved), createGroups, getAllContacts,
 * deleteContacts, createContacts (contacts.json); rule.getMailRule, createMailRule, updateMailRule
 * (rules.json, black and white lists of mailbox.json); agent.getAgentAccounts,
 * createAgentAccounts, updateAgentAccounts (agents.json, origin uids to agentmails.json);
 * migrate.addMail (multi-segment: parameters, data, end), addDeliveryHistory, addScheduledTask
 * (scheduled.json), listMigratedMessages.
 */
package stub;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.common.parser.IMimeSplitter;
import com.netease.hmail.common.parser.MimeParserFactory;
import com.netease.hmail.dao.DaoException;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.dao.account.Account;
import com.netease.hmail.dao.account.AccountServiceImpl;
import com.netease.hmail.dao.account.MailRuleServiceImpl;
import com.netease.hmail.dao.account.Signature;
import com.netease.hmail.dao.account.enums.RuleType;
import com.netease.hmail.dao.agent.AgentAccount;
import com.netease.hmail.dao.agent.AgentAccountFlags;
import com.netease.hmail.dao.agent.AgentMailRecord;
import com.netease.hmail.dao.contacts.PersonalContact;
import com.netease.hmail.dao.contacts.PersonalContactServiceImpl;
import com.netease.hmail.dao.contacts.PersonalGroup;
import com.netease.hmail.dao.contacts.PersonalSystemGroup;
import com.netease.hmail.dao.mailbox.Folder;
import com.netease.hmail.dao.mailbox.MailServiceImpl;
import com.netease.hmail.dao.mailbox.MailboxServiceImpl;
import com.netease.hmail.dao.mailbox.accessory.MailDeliveryStatus;
import com.netease.hmail.dao.mailbox.enums.DeliveryMailType;
import com.netease.hmail.dao.mailbox.mail.Mail;
import com.netease.hmail.dao.mailbox.mail.MailHelper;
import com.netease.hmail.dao.mailbox.mail.StoredIOHandler;
import com.netease.hmail.server.utils.connect.SocketCachedConnection;
import com.netease.hmail.session.rpc.busi.ListResponseContent;
import com.netease.hmail.session.rpc.busi.agent.AgentAccountInfo;
import com.netease.hmail.session.rpc.busi.agent.AgentAccountReqParam;
import com.netease.hmail.session.rpc.busi.folder.FolderInfo;
import com.netease.hmail.session.rpc.busi.folder.FolderRequestParam;
import com.netease.hmail.session.rpc.busi.mbox.MessageMetaInfo;
import com.netease.hmail.session.rpc.busi.mbox.SearchMessagesReqParam;
import com.netease.hmail.session.rpc.busi.mbox.SearchMessagesRespContent;
import com.netease.hmail.session.rpc.busi.misc.ListMigratedMessagesReqParam;
import com.netease.hmail.session.rpc.busi.misc.ListMigratedMessagesRespContent;
import com.netease.hmail.session.rpc.busi.misc.LoginReqParam;
import com.netease.hmail.session.rpc.busi.misc.LoginRespContent;
import com.netease.hmail.session.rpc.busi.misc.MigrateDeliveryHistoryReqParam;
import com.netease.hmail.session.rpc.busi.misc.MigrateMailReqParam;
import com.netease.hmail.session.rpc.busi.misc.MigrateMailRespContent;
import com.netease.hmail.session.rpc.busi.misc.MigrateSchedTaskReqParam;
import com.netease.hmail.session.rpc.busi.misc.SessionDetail;
import com.netease.hmail.session.rpc.busi.pab.CreateContactsReqParam;
import com.netease.hmail.session.rpc.busi.pab.DeleteContactsReqParam;
import com.netease.hmail.session.rpc.busi.pab.GroupsReqParam;
import com.netease.hmail.session.rpc.busi.pab.PabContactInfo;
import com.netease.hmail.session.rpc.busi.pab.PabGroupInfo;
import com.netease.hmail.session.rpc.busi.rule.GetMailRuleReqParam;
import com.netease.hmail.session.rpc.busi.rule.MailRuleInfo;
import com.netease.hmail.session.rpc.busi.rule.MailRuleReqParam;
import com.netease.hmail.session.rpc.busi.rule.MailRuleRespContent;
import com.netease.hmail.session.rpc.busi.user.AccountInfo;
import com.netease.hmail.session.rpc.busi.user.GetAccountReqParam;
import com.netease.hmail.session.rpc.busi.user.MailDeliveryHistoryRecord;
import com.netease.hmail.session.rpc.busi.user.MailHistoryRespContent;
import com.netease.hmail.session.rpc.busi.user.SetAttrsReqParam;
import com.netease.hmail.session.rpc.busi.user.SignatureItem;
import com.netease.hmail.session.rpc.busi.user.SignaturesReqParam;
import com.netease.hmail.session.rpc.impl.RPCRequest;
import com.netease.hmail.session.rpc.impl.RPCResponse;

public final class TargetRpc {
    public static final String FA_USER_NOT_FOUND = "FA_USER_NOT_FOUND";
    public static final String FA_INVALID_SESSION = "FA_INVALID_SESSION";
    public static final String FA_UNKNOWN_FUNCTION = "FA_UNKNOWN_FUNCTION";
    public static final String FA_ID_NOT_FOUND = "FA_ID_NOT_FOUND";
    public static final String FA_INVALID_PARAMETER = "FA_INVALID_PARAMETER";
    public static final String FA_SERVER_ERROR = "FA_SERVER_ERROR";

    /** Open sessions: sid to account address. */
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<String, String>();

    private static final MailboxServiceImpl MAILBOXES = (MailboxServiceImpl) ServiceFactory.getMailboxService();
    private static final PersonalContactServiceImpl CONTACTS =
            (PersonalContactServiceImpl) ServiceFactory.getPersonalContactService();

    private TargetRpc() {
    }

    private static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final String code;

        Failure(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static RPCResponse call(RPCRequest req, SocketCachedConnection conn) {
        try {
            if (conn != null && !req.isFinish()) {
                // a segment of a multi-segment request: keep its parameters or data for the end
                if (req.getRequestParam() != null) {
                    conn.setPendingParam(req.getRequestParam());
                }
                ByteBuffer data = req.getBinaryData();
                if (data != null) {
                    ByteBuffer copy = data.duplicate();
                    byte[] bytes = new byte[copy.remaining()];
                    copy.get(bytes);
                    conn.getPendingData().write(bytes, 0, bytes.length);
                }
                return ok(null);
            }
            Object param = req.getRequestParam();
            byte[] data = null;
            if (conn != null) {
                param = param != null ? param : conn.getPendingParam();
                data = conn.getPendingData().toByteArray();
                conn.reset();
            }
            String name = req.getRequestName();
            if ("misc.login".equals(name)) {
                return ok(login((LoginReqParam) param));
            }
            Account account = account(req, param);
            return ok(dispatch(name, account, param, data));
        } catch (Failure f) {
            return new RPCResponse(f.code, f.getMessage());
        } catch (DaoException e) {
            return new RPCResponse(FA_SERVER_ERROR, e.getMessage());
        } catch (Exception e) {
            return new RPCResponse(FA_SERVER_ERROR, e.toString());
        }
    }

    private static RPCResponse ok(Object content) {
        return new RPCResponse(RPCResponse.S_OK, content);
    }

    private static Account lookup(String address) throws Exception {
        Account account = address == null ? null : TargetStore.account(address);
        if (account == null) {
            throw new Failure(FA_USER_NOT_FOUND, "no account " + address);
        }
        return account;
    }

    /** The account a request acts for: its user for privilege, else the account of its session. */
    private static Account account(RPCRequest req, Object param) throws Exception {
        String sid = req.getSid();
        String sessionUser = sid == null ? null : SESSIONS.get(sid);
        if (sid != null && (sessionUser == null
                || req.getUserForPrivilege() != null && !sessionUser.equalsIgnoreCase(req.getUserForPrivilege()))) {
            throw new Failure(FA_INVALID_SESSION, "bad session " + sid);
        }
        if (req.getUserForPrivilege() != null) {
            return lookup(req.getUserForPrivilege());
        }
        if (sessionUser == null && param instanceof MailRuleReqParam) {
            return lookup(((MailRuleReqParam) param).getUserAtDomain());
        }
        if (sessionUser == null) {
            throw new Failure(FA_INVALID_SESSION, "no session");
        }
        return lookup(sessionUser);
    }

    private static LoginRespContent login(LoginReqParam pm) throws Exception {
        if (!"NOPASS".equals(pm.getAuthType())) {
            throw new Failure(FA_INVALID_PARAMETER, "auth type " + pm.getAuthType());
        }
        Account account = lookup(pm.getUid());
        String sid = UUID.randomUUID().toString().replace("-", "");
        SESSIONS.put(sid, account.getName());
        LoginRespContent ct = new LoginRespContent();
        ct.setSid(sid);
        ct.setCookie("sid=" + sid);
        if (pm.isNeedDetail()) {
            SessionDetail sd = new SessionDetail();
            sd.setAccountId(account.getId());
            sd.setMailboxId(account.getMainAccountId());
            sd.setRuleId(MailRuleServiceImpl.ruleId(account.getMainAccountId()));
            ct.setSessionDetail(sd);
        }
        return ct;
    }

    private static <T> ListResponseContent<T> list(List<T> items) {
        ListResponseContent<T> ct = new ListResponseContent<T>();
        ct.setItems(items);
        return ct;
    }

    private static Object dispatch(String name, Account ac, Object p, byte[] data) throws Exception {
        Long mb = ac.getMainAccountId();
        switch (name) {
        case "user.getAccount":
            return getAccount((GetAccountReqParam) p);
        case "user.setAttrs":
            MAILBOXES.updateMailSettings(mb, ((SetAttrsReqParam) p).getAttrs());
            return null;
        case "user.getSignatures":
            return list(signatures(mb));
        case "user.deleteSignatures":
            deleteSignatures(mb, ((SignaturesReqParam) p).getSignIds());
            return null;
        case "user.createSignatures":
            return list(createSignatures(mb, ((SignaturesReqParam) p).getSignatures()));
        case "user.listDeliveryHistory": {
            MailHistoryRespContent<MailDeliveryHistoryRecord> ct = new MailHistoryRespContent<MailDeliveryHistoryRecord>();
            List<MailDeliveryHistoryRecord> items = new ArrayList<MailDeliveryHistoryRecord>();
            for (MailDeliveryStatus s : MailboxFile.list(mb, "deliverystatus.json", MailDeliveryStatus.class)) {
                MailDeliveryHistoryRecord r = new MailDeliveryHistoryRecord();
                r.setTransId(s.getDeliveryUid());
                items.add(r);
            }
            ct.setItems(items);
            return ct;
        }
        case "folder.getAllFolders": {
            List<FolderInfo> items = new ArrayList<FolderInfo>();
            for (Folder f : MAILBOXES.getAllFolder(mb).values()) {
                FolderInfo info = new FolderInfo();
                info.setFolderId(f.getFolderId());
                info.setName(f.getName());
                info.setParent(f.getParentId());
                items.add(info);
            }
            return list(items);
        }
        case "folder.createFolders": {
            List<Integer> ids = new ArrayList<Integer>();
            for (FolderInfo info : ((FolderRequestParam) p).getFolderInfos()) {
                int parent = info.getParent() == null ? 0 : info.getParent();
                ids.add(MAILBOXES.createFolder(mb, info.getName(), parent).getFolderId());
            }
            return list(ids);
        }
        case "mbox.searchMessages":
            return search(mb, (SearchMessagesReqParam) p);
        case "pab.getAllGroups":
            return list(groups(ac));
        case "pab.createGroups": {
            List<String> names = new ArrayList<String>();
            for (PabGroupInfo g : ((GroupsReqParam) p).getGroups()) {
                names.add(g.getName());
            }
            List<PabGroupInfo> items = new ArrayList<PabGroupInfo>();
            for (PersonalGroup g : CONTACTS.createGroupsForMigrate(ac.getId(), ac.getName(), names)) {
                items.add(group(g.getGroupId(), g.getName(), false));
            }
            return list(items);
        }
        case "pab.getAllContacts": {
            List<PabContactInfo> items = new ArrayList<PabContactInfo>();
            for (PersonalContact c : CONTACTS.getAllContacts(ac.getId(), ac.getName())) {
                items.add(contact(c));
            }
            return list(items);
        }
        case "pab.deleteContacts": {
            List<Long> ids = ((DeleteContactsReqParam) p).getItems();
            CONTACTS.deleteContacts(ac.getId(), ac.getName(), ids.toArray(new Long[ids.size()]));
            return null;
        }
        case "pab.createContacts":
            return list(createContacts(ac, (CreateContactsReqParam) p));
        case "rule.getMailRule":
            return getRule(mb, (GetMailRuleReqParam) p);
        case "rule.createMailRule":
        case "rule.updateMailRule":
            storeRule(mb, ((MailRuleReqParam) p).getRule(), name.equals("rule.createMailRule"));
            return null;
        case "agent.getAgentAccounts": {
            List<AgentAccountInfo> items = new ArrayList<AgentAccountInfo>();
            for (AgentAccount a : ServiceFactory.getAgentService().getAgentAccountList(mb)) {
                items.add(agent(a));
            }
            return list(items);
        }
        case "agent.createAgentAccounts":
        case "agent.updateAgentAccounts":
            return list(storeAgents(mb, ((AgentAccountReqParam) p).getItems(), name.equals("agent.createAgentAccounts")));
        case "migrate.addMail":
            return addMail(ac, (MigrateMailReqParam) p, data);
        case "migrate.addDeliveryHistory":
            addDeliveryHistory(mb, (MigrateDeliveryHistoryReqParam) p);
            return null;
        case "migrate.addScheduledTask": {
            MigrateSchedTaskReqParam pm = (MigrateSchedTaskReqParam) p;
            ServiceFactory.getScheduledTaskService().createScheduledMailTask(mailId(mb, pm.getMailUniqueId()), mb,
                    pm.getScheduledTime(), pm.isShowOneRcpt() ? "showOneRcpt" : null);
            return null;
        }
        case "migrate.listMigratedMessages":
            return listMigrated(mb, (ListMigratedMessagesReqParam) p);
        default:
            throw new Failure(FA_UNKNOWN_FUNCTION, name);
        }
    }

    private static ListResponseContent<AccountInfo> getAccount(GetAccountReqParam pm) throws Exception {
        Account a = lookup(pm.getNameAtDomain());
        AccountInfo info = new AccountInfo();
        info.setId(a.getId());
        info.setMainAccountId(a.getMainAccountId());
        info.setType(a.getAccountType().getValue());
        info.setName(a.getName().substring(0, a.getName().indexOf('@')));
        return list(Collections.singletonList(info));
    }

    /** The signatures of signatures.json; the default one is mailSettings.signatureId. */
    private static List<SignatureItem> signatures(Long mb) throws Exception {
        Long defaultId = mailSettings(mb).getLong("signatureId");
        List<SignatureItem> items = new ArrayList<SignatureItem>();
        for (Signature s : MailboxFile.list(mb, "signatures.json", Signature.class)) {
            SignatureItem item = new SignatureItem();
            item.setSignId(s.getId());
            item.setName(s.getName());
            item.setHtml(s.isHtml());
            item.setContent(s.getContent());
            item.setDefault(s.getId().equals(defaultId));
            items.add(item);
        }
        return items;
    }

    private static JSONObject mailSettings(Long mb) throws Exception {
        JSONObject settings = TargetStore.readObject(new File(TargetStore.mailboxDir(mb), "mailbox.json"))
                .getJSONObject("mailSettings");
        return settings == null ? new JSONObject() : settings;
    }

    private static void deleteSignatures(Long mb, List<Long> ids) throws Exception {
        synchronized (TargetStore.class) {
            List<Signature> all = MailboxFile.list(mb, "signatures.json", Signature.class);
            List<Signature> kept = new ArrayList<Signature>();
            for (Signature s : all) {
                if (ids == null || !ids.contains(s.getId())) {
                    kept.add(s);
                }
            }
            MailboxFile.write(mb, "signatures.json", kept);
        }
    }

    private static List<SignatureItem> createSignatures(Long mb, List<SignatureItem> items) throws Exception {
        List<Signature> signs = new ArrayList<Signature>();
        for (SignatureItem item : items) {
            Signature s = new Signature();
            s.setName(item.getName());
            s.setHtml(item.isHtml());
            s.setContent(item.getContent());
            signs.add(s);
        }
        ((AccountServiceImpl) ServiceFactory.getAccountService()).createSignatureForMigrate(mb, signs);
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setSignId(signs.get(i).getId());
            if (items.get(i).isDefault()) {
                MAILBOXES.updateMailSettings(mb, Collections.<String, Object>singletonMap("signatureId",
                        signs.get(i).getId()));
            }
        }
        return items;
    }

    /**
     * Mails of the search index (searchindex.json) not removed whose subject, sender or message
     * text holds the pattern, ignoring case.
     */
    private static SearchMessagesRespContent search(Long mb, SearchMessagesReqParam pm) throws Exception {
        String pattern = pm.getPattern() == null ? "" : pm.getPattern().toLowerCase();
        JSONObject index = TargetStore.readObject(new File(TargetStore.mailboxDir(mb), "searchindex.json"));
        List<String> ids = new ArrayList<String>();
        for (Mail m : MailServiceImpl.allMails(mb)) {
            if (m.isRemoved() || !index.containsKey(String.valueOf(m.getMailId()))) {
                continue;
            }
            String text = TargetStore.read(TargetStore.mailFile(mb, m.getMailId(), ".eml"))
                    + "\n" + m.getSubject() + "\n" + m.getSender();
            if (text.toLowerCase().contains(pattern)) {
                ids.add(String.valueOf(m.getMailId()));
            }
        }
        SearchMessagesRespContent ct = new SearchMessagesRespContent();
        ct.setMailUniqueIds(ids);
        return ct;
    }

    private static PabGroupInfo group(Number id, String name, boolean reserved) {
        PabGroupInfo g = new PabGroupInfo();
        g.setLongId(id.longValue());
        g.setName(name);
        g.setReserved(reserved);
        return g;
    }

    /** The account's groups and the system groups every account has (reserved). */
    private static List<PabGroupInfo> groups(Account ac) throws Exception {
        List<PabGroupInfo> items = new ArrayList<PabGroupInfo>();
        for (PersonalSystemGroup g : CONTACTS.getAllPersonalSystemGroup()) {
            items.add(group(g.getGroupId(), g.getNameZh(), true));
        }
        for (PersonalGroup g : CONTACTS.getAllGroups(ac.getId(), ac.getName())) {
            items.add(group(g.getGroupId(), g.getName(), false));
        }
        return items;
    }

    private static PabContactInfo contact(PersonalContact c) {
        PabContactInfo info = new PabContactInfo();
        info.setId(c.getContactId());
        Map<String, Object> attrs = new LinkedHashMap<String, Object>(c.getAttrs());
        attrs.put("FN", c.getName());
        info.setAttrs(attrs);
        info.setLongGroupIds(c.getGroupIds());
        return info;
    }

    /** FN is the contact's name; a contact whose EMAIL;PREF the book holds is skipped with emailExistsAction ignore. */
    private static List<PabContactInfo> createContacts(Account ac, CreateContactsReqParam pm) throws Exception {
        List<Object> emails = new ArrayList<Object>();
        for (PersonalContact c : CONTACTS.getAllContacts(ac.getId(), ac.getName())) {
            emails.add(c.getAttrs().get("EMAIL;PREF"));
        }
        boolean ignoreExisting = "ignore".equals(pm.getEmailExistsAction())
                && pm.getConflictKeys() != null && pm.getConflictKeys().contains("EMAIL;PREF");
        List<PabContactInfo> created = new ArrayList<PabContactInfo>();
        for (PabContactInfo info : pm.getContacts()) {
            Map<String, Object> attrs = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, Object> e : info.getAttrs().entrySet()) {
                if (e.getValue() != null) {
                    attrs.put(e.getKey(), e.getValue());
                }
            }
            Object email = attrs.get("EMAIL;PREF");
            if (ignoreExisting && email != null && emails.contains(email)) {
                continue;
            }
            emails.add(email);
            attrs.put("name", attrs.remove("FN"));
            List<Long> groupIds = info.getLongGroupIds();
            if (groupIds == null && info.getGroupIds() != null) {
                groupIds = new ArrayList<Long>();
                for (Integer id : info.getGroupIds()) {
                    groupIds.add(id.longValue());
                }
            }
            created.add(contact(CONTACTS.createContacts(ac.getId(), ac.getName(), attrs, groupIds)));
        }
        return created;
    }

    private static MailRuleRespContent getRule(Long mb, GetMailRuleReqParam pm) throws Exception {
        JSONObject stored = MailRuleServiceImpl.stored(mb);
        Long ruleId = stored.getLong("ruleId");
        Long asked = pm.getRule() == null ? null : pm.getRule().getRuleId();
        if (ruleId == null || asked != null && !asked.equals(ruleId)) {
            throw new Failure(FA_ID_NOT_FOUND, "no mail rule");
        }
        MailRuleInfo info = new MailRuleInfo();
        info.setRuleId(ruleId);
        info.setRelatedId(stored.getLong("relatedId"));
        info.setRuleType(RuleType.RULE_MAILBOX.getValue());
        info.setSystemFilters(stored.getString("systemFilters"));
        info.setUserFilters(stored.getString("filterRules"));
        JSONObject mailbox = TargetStore.readObject(new File(TargetStore.mailboxDir(mb), "mailbox.json"));
        if (!pm.isNoBlackList()) {
            info.setBlackList(join(mailbox.getJSONArray("blackList")));
        }
        if (!pm.isNoWhiteList()) {
            info.setWhiteList(join(mailbox.getJSONArray("whiteList")));
        }
        MailRuleRespContent ct = new MailRuleRespContent();
        ct.setRule(info);
        return ct;
    }

    private static String join(JSONArray array) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; array != null && i < array.size(); i++) {
            sb.append(array.getString(i)).append(';');
        }
        return sb.toString();
    }

    /**
     * Writes the mailbox's rule (create: a new rule id; update: the stored rule, whose id must be
     * given). Filters and lists left null stay as they are; a list given (";"-separated) replaces
     * the mailbox's black or white list.
     */
    private static void storeRule(Long mb, MailRuleInfo info, boolean create) throws Exception {
        synchronized (TargetStore.class) {
            JSONObject rule = MailRuleServiceImpl.stored(mb);
            if (create) {
                rule = new JSONObject(true);
                rule.put("enabled", true);
            } else if (rule.getLong("ruleId") == null || !rule.getLong("ruleId").equals(info.getRuleId())) {
                throw new Failure(FA_ID_NOT_FOUND, "no mail rule " + info.getRuleId());
            }
            rule.put("relatedId", info.getRelatedId() == null ? mb : info.getRelatedId());
            if (info.getSystemFilters() != null) {
                rule.put("systemFilters", info.getSystemFilters());
            }
            if (info.getUserFilters() != null) {
                rule.put("filterRules", info.getUserFilters());
            }
            MailRuleServiceImpl.store(mb, rule);
            File f = new File(TargetStore.mailboxDir(mb), "mailbox.json");
            JSONObject mailbox = TargetStore.readObject(f);
            if (info.getBlackList() != null) {
                mailbox.put("blackList", split(info.getBlackList()));
            }
            if (info.getWhiteList() != null) {
                mailbox.put("whiteList", split(info.getWhiteList()));
            }
            TargetStore.write(f, mailbox);
        }
    }

    private static List<String> split(String list) {
        List<String> result = new ArrayList<String>();
        for (String s : list.split(";")) {
            if (!s.trim().isEmpty() && !result.contains(s.trim())) {
                result.add(s.trim());
            }
        }
        return result;
    }

    private static final long AUTH = 1, AUTO_RECEIVE = 4, BACKUP = 8, SEND = 16, SSL = 32;

    private static AgentAccountInfo agent(AgentAccount a) {
        long f = a.getFlagsValue();
        AgentAccountInfo info = new AgentAccountInfo();
        info.setId(a.getAgentId());
        info.setAgentEmail(a.getEmail());
        info.setFolderId(a.getFolderId());
        info.setPassword(a.getPassword());
        info.setServer(a.getServerAddress());
        info.setPort(a.getServerPort());
        info.setName(a.getName());
        info.setAuthenticated((f & AUTH) != 0);
        info.setAutoSync((f & AUTO_RECEIVE) != 0);
        info.setLeaveOnServer((f & BACKUP) != 0);
        info.setDelegatedSend((f & SEND) != 0);
        info.setUseSsl((f & SSL) != 0);
        info.setIgnoreAntispam(Boolean.TRUE.equals(a.getMetaData().get("ignoreAntispam")));
        return info;
    }

    /** Creates or updates the agent accounts; their origin uids are added to the fetched ones. */
    private static List<Long> storeAgents(Long mb, List<AgentAccountInfo> items, boolean create) throws Exception {
        List<Long> ids = new ArrayList<Long>();
        for (AgentAccountInfo info : items) {
            AgentAccountFlags flags = new AgentAccountFlags();
            flags.setEnableAuthFlag(info.isAuthenticated());
            flags.setEnableAutoReceive(info.isAutoSync());
            flags.setEnableBackupFlag(info.isLeaveOnServer());
            flags.setEnableSendFlag(info.isDelegatedSend());
            flags.setEnableSsl(info.isUseSsl());
            Long id;
            if (create) {
                id = ServiceFactory.getAgentService().createAgentAccount(mb, info.getFolderId(), info.getAgentEmail(),
                        info.getPassword(), info.getServer(), info.getPort(), info.getName(), 0,
                        flags.getFlagsValue()).getAgentId();
            } else {
                AgentAccount a = ServiceFactory.getAgentService().getAgentAccount(mb, info.getAgentEmail());
                if (a == null) {
                    throw new Failure(FA_ID_NOT_FOUND, "no agent account " + info.getAgentEmail());
                }
                id = a.getAgentId();
                Map<String, String> attrs = new HashMap<String, String>();
                attrs.put("fid", String.valueOf(info.getFolderId()));
                attrs.put("password", info.getPassword());
                attrs.put("server", info.getServer());
                attrs.put("port", String.valueOf(info.getPort()));
                attrs.put(AgentAccount.FIELD_FLAGS, String.valueOf(flags.getFlagsValue()));
                ServiceFactory.getAgentService().updateAgentAccount(mb, id, attrs);
            }
            ServiceFactory.getAgentService().updateAgentAccountMetaData(mb, id,
                    Collections.<String, Object>singletonMap("ignoreAntispam", info.isIgnoreAntispam()));
            if (info.getOriginUidl() != null) {
                Map<String, Long> uids = new HashMap<String, Long>();
                for (String uid : info.getOriginUidl()) {
                    uids.put(uid, 0L);
                }
                ServiceFactory.getAgentService().appendAllAgentMails(new AgentMailRecord(mb, id), uids);
            }
            ids.add(id);
        }
        return ids;
    }

    /** Parses and stores the uploaded message with the meta's folder, flags, dates, priority and label. */
    private static MigrateMailRespContent addMail(Account ac, MigrateMailReqParam pm, byte[] data) throws Exception {
        if (data == null || data.length == 0 || pm == null || pm.getMetaInfo() == null) {
            throw new Failure(FA_INVALID_PARAMETER, "no mail data or meta");
        }
        MessageMetaInfo meta = pm.getMetaInfo();
        Mail mail = MailHelper.createEmptyIncomingMail(false);
        StoredIOHandler io = new StoredIOHandler();
        IMimeSplitter splitter = MimeParserFactory.createStreamSplitter(new ByteArrayInputStream(data),
                mail.getMessageDescriptor(), io);
        splitter.split(true);
        io.endOutput(mail.getMessageDescriptor());
        mail.setMailboxId(ac.getMainAccountId());
        mail.setOrgId(ac.getOrgId());
        mail.setFolderId(meta.getFid());
        mail.setFlags(meta.getFlags());
        mail.setPriority(meta.getPriority());
        mail.setLabel(meta.getLabel0());
        mail.setBackgroundColor(meta.getBackgroundColor());
        mail.setSendTime(meta.getSentTime());
        if (meta.getCtrls() != null) {
            mail.setMetaData(new HashMap<String, Object>(meta.getCtrls()));
        }
        String origin = pm.getOriginMailUniqueId() != null ? pm.getOriginMailUniqueId() : meta.getOriginUniqueId();
        Long mailId = MAILBOXES.addMailForMigrate(mail, new Date(meta.getReceivedTime()), origin, null);
        MigrateMailRespContent ct = new MigrateMailRespContent();
        ct.setMailId(mailId);
        ct.setMailUniqueId(String.valueOf(mailId));
        return ct;
    }

    private static Long mailId(Long mb, String mailUniqueId) throws Exception {
        if (mailUniqueId == null) {
            return null;
        }
        Long id = Long.valueOf(mailUniqueId);
        if (!TargetStore.mailFile(mb, id, ".json").exists()) {
            throw new Failure(FA_ID_NOT_FOUND, "no mail " + mailUniqueId);
        }
        return id;
    }

    private static void addDeliveryHistory(Long mb, MigrateDeliveryHistoryReqParam pm) throws Exception {
        MailDeliveryStatus s = new MailDeliveryStatus();
        s.setMailboxId(mb);
        s.setMailId(mailId(mb, pm.getMailUniqueId()));
        s.setDeliveryCount(pm.getCount());
        s.setDeliveryUid(pm.getDeliveryUid());
        s.setMailType(DeliveryMailType.valueOf(pm.getDeliveryMailType()));
        s.setRecipient(pm.getRcpt());
        s.setSender(pm.getSender());
        s.setStatus(pm.getDeliveryResult());
        s.setStatusModTime(pm.getModifyTime());
        s.setSubject(pm.getSubject());
        ServiceFactory.getDeliveryStatusService().createDeliveryStatus(s, true);
    }

    /** The migrated mails (those with an origin id), latest received first, up to the limit. */
    private static ListMigratedMessagesRespContent listMigrated(Long mb, ListMigratedMessagesReqParam pm)
            throws Exception {
        List<Mail> mails = new ArrayList<Mail>();
        for (Mail m : MailServiceImpl.allMails(mb)) {
            if (m.getUniqueId() != null) {
                mails.add(m);
            }
        }
        Collections.sort(mails, new Comparator<Mail>() {
            @Override
            public int compare(Mail a, Mail b) {
                return Long.compare(time(b.getArrivalTime()), time(a.getArrivalTime()));
            }
        });
        List<MessageMetaInfo> metas = new ArrayList<MessageMetaInfo>();
        for (Mail m : mails.subList(0, Math.min(pm.getLimit() > 0 ? pm.getLimit() : mails.size(), mails.size()))) {
            MessageMetaInfo meta = new MessageMetaInfo();
            meta.setOriginUniqueId(m.getUniqueId());
            meta.setReceivedTime(time(m.getArrivalTime()));
            meta.setSentTime(time(m.getSendTime()));
            meta.setFid(m.getFolderId());
            meta.setFlags(m.getFlags());
            meta.setPriority(m.getPriority());
            meta.setLabel0(m.getLabel());
            metas.add(meta);
        }
        ListMigratedMessagesRespContent ct = new ListMigratedMessagesRespContent();
        ct.setMessageMetaInfos(metas);
        return ct;
    }

    private static long time(Long t) {
        return t == null ? 0 : t;
    }
}
