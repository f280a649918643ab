/*
 * Stand-in support: answers the source mail server's in-process API functions from the source
 * store (stub.SourceStore). A function id it does not know, or an account the store does not
 * hold, answers an error code, as the server does.
 */
package stub;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import cn.coremail.wmsvr.ExecutionContext;

public final class SourceApi {
    /** Open sessions: sid to account address. */
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<String, String>();

    private SourceApi() {
    }

    public static void call(ExecutionContext ctx, String funcId, Object params, Map<String, Object> properties) {
        try {
            if ("user:login".equals(funcId)) {
                login(ctx, properties);
                return;
            }
            String address = ctx.getSid() == null ? null : SESSIONS.get(ctx.getSid());
            if (address == null || SourceStore.user(address) == null) {
                ctx.setResult("FA_INVALID_SESSION", null);
            } else if ("user:logout".equals(funcId)) {
                SESSIONS.remove(ctx.getSid());
                ctx.setResult("S_OK", null);
            } else if ("mbox:getAllFolders".equals(funcId)) {
                ctx.setResult("S_OK", folders(address));
            } else if ("user:authenticate2".equals(funcId)) {
                ctx.setResult("S_OK", null);
            } else if ("user:getAttrs".equals(funcId)) {
                ctx.setResult("S_OK", attrs(address, (Map<?, ?>) params));
            } else if ("user:getMailRules".equals(funcId)) {
                ctx.setResult("S_OK", rules(address, (Map<?, ?>) params));
            } else if ("user:getSignatures".equals(funcId)) {
                ctx.setResult("S_OK", SourceStore.user(address).getJSONArray("signatures"));
            } else if ("mbox:listTags".equals(funcId)) {
                ctx.setResult("S_OK", tags(address, Boolean.TRUE.equals(((Map<?, ?>) params).get("stats"))));
            } else if ("nf:getAllFolders".equals(funcId)) {
                Object fid = ((Map<?, ?>) params).get("fid");
                Map<String, Object> folder = netFolder(address, fid == null ? 0 : ((Number) fid).intValue(),
                        Boolean.TRUE.equals(((Map<?, ?>) params).get("stats")));
                ctx.setResult(folder == null ? "FA_FOLDER_NOT_FOUND" : "S_OK", folder);
            } else if ("nf:listFileInfos".equals(funcId)) {
                ctx.setResult("S_OK", netFiles(address, (Map<?, ?>) params));
            } else if ("nf:getFileData".equals(funcId)) {
                File data = new File(SourceStore.userDir(address), "netfiles/" + ctx.getRequest().getParameter("mid") + ".dat");
                if (!data.exists()) {
                    ctx.setResult("FA_FILE_NOT_FOUND", null);
                } else {
                    ctx.getResponse().getOutputStream().write(Files.readAllBytes(data.toPath()));
                    ctx.setResult("S_OK", null);
                }
            } else if ("user:getAVOption".equals(funcId)) {
                JSONObject av = SourceStore.user(address).getJSONObject("avOption");
                ctx.setResult("S_OK", av != null ? av : JSONObject.parseObject(
                        "{active:false,notifyUser:false,notifySender:false,strategy:{}}"));
            } else if ("user:getATOption".equals(funcId)) {
                // the anti-spam option: user.json attrs junkfilter and rejectjunk, as text
                JSONObject attrs = SourceStore.user(address).getJSONObject("attrs");
                Map<String, Object> at = new HashMap<String, Object>();
                for (String key : new String[] {"junkfilter", "rejectjunk"}) {
                    if (attrs != null && attrs.get(key) != null) {
                        at.put(key, attrs.getString(key));
                    }
                }
                ctx.setResult("S_OK", at);
            } else if ("pop:getAccounts".equals(funcId)) {
                ctx.setResult("S_OK", popAccounts(address));
            } else if ("mbox:cancelScheduledMessages".equals(funcId)) {
                cancelScheduled(address, (List<?>) ((Map<?, ?>) params).get("ids"));
                ctx.setResult("S_OK", null);
            } else if ("mbox:listMessages".equals(funcId)) {
                ctx.setResult("S_OK", listMessages(address, (Map<?, ?>) params));
            } else if ("mbox:searchMessages".equals(funcId)) {
                ctx.setResult("S_OK", searchMessages(address, (Map<?, ?>) params));
            } else if ("mbox:getMessageInfos".equals(funcId)) {
                List<Object> result = new ArrayList<Object>();
                for (Object id : (List<?>) ((Map<?, ?>) params).get("ids")) {
                    File meta = new File(SourceStore.userDir(address), "mails/" + id + ".json");
                    if (meta.exists()) {
                        result.add(message(meta));
                    }
                }
                ctx.setResult("S_OK", result);
            } else if ("mbox:restoreDraft".equals(funcId)) {
                // the compose information of a draft: the meta's showOneRcpt
                String id = String.valueOf(((Map<?, ?>) params).get("id"));
                File meta = new File(SourceStore.userDir(address), "mails/" + id.substring(id.indexOf(':') + 1) + ".json");
                if (!meta.exists()) {
                    ctx.setResult("FA_MESSAGE_NOT_FOUND", null);
                } else {
                    Map<String, Object> compose = new HashMap<String, Object>();
                    compose.put("showOneRcpt", TargetStore.readObject(meta).getBooleanValue("showOneRcpt"));
                    ctx.setResult("S_OK", compose);
                }
            } else if ("mbox:getMessageData".equals(funcId)) {
                File eml = new File(SourceStore.userDir(address), "mails/" + ctx.getRequest().getParameter("mid") + ".eml");
                if (!eml.exists()) {
                    ctx.setResult("FA_MESSAGE_NOT_FOUND", null);
                } else {
                    ctx.getResponse().getOutputStream().write(Files.readAllBytes(eml.toPath()));
                    ctx.setResult("S_OK", null);
                }
            } else if ("pab:getAllGroups".equals(funcId) || "pab:searchContacts".equals(funcId)
                    || "mbox:listDeliveryHistory".equals(funcId) || "mbox:searchScheduledMessages".equals(funcId)) {
                String key = funcId.equals("pab:getAllGroups") ? "groups" : funcId.equals("pab:searchContacts")
                        ? "contacts" : funcId.equals("mbox:listDeliveryHistory") ? "deliveryHistory" : "scheduled";
                ctx.setResult("S_OK", withDates(SourceStore.user(address).getJSONArray(key)));
            } else if ("mbox:listDeletedMessages".equals(funcId)) {
                List<Object> result = new ArrayList<Object>();
                File[] files = new File(SourceStore.userDir(address), "mails").listFiles();
                for (File f : files == null ? new File[0] : files) {
                    if (f.getName().endsWith(".json") && TargetStore.readObject(f).getBooleanValue("deleted")) {
                        Map<String, Object> m = message(f);
                        java.io.InputStream in = new java.io.FileInputStream(new File(f.getParentFile(),
                                f.getName().replace(".json", ".eml")));
                        try {
                            javax.mail.internet.InternetHeaders h = new javax.mail.internet.InternetHeaders(in);
                            m.put("subject", h.getHeader("Subject", null));
                            m.put("from", h.getHeader("From", null));
                            m.put("to", h.getHeader("To", ","));
                        } finally {
                            in.close();
                        }
                        result.add(m);
                    }
                }
                ctx.setResult("S_OK", result);
            } else {
                ctx.setResult("FA_UNKNOWN_FUNCTION", null);
            }
        } catch (Exception e) {
            ctx.setResult("FS_UNKNOWN", e.toString());
        }
    }

    /** Opens a session for the uid the caller vouches for (or the request's uid parameter). */
    private static void login(ExecutionContext ctx, Map<String, Object> properties) throws Exception {
        Object uid = properties == null ? null : properties.get("authenticatedUid");
        if (uid == null && ctx.getRequest() != null) {
            uid = ctx.getRequest().getParameter("uid");
        }
        JSONObject user = uid == null ? null : SourceStore.user(uid.toString());
        if (user == null) {
            ctx.setResult("FA_USER_NOT_FOUND", null);
        } else if ("suspended".equalsIgnoreCase(user.getString("status"))) {
            ctx.setResult("FA_USER_SUSPENDED", null);
        } else {
            String sid = UUID.randomUUID().toString().replace("-", "");
            SESSIONS.put(sid, uid.toString().toLowerCase());
            Map<String, Object> var = new HashMap<String, Object>();
            var.put("sid", sid);
            ctx.setResult("S_OK", var);
        }
    }

    /** The requested attributes the account has (user.json "attrs"), by name. */
    private static Map<String, Object> attrs(String address, Map<?, ?> params) throws Exception {
        JSONObject all = SourceStore.user(address).getJSONObject("attrs");
        Map<String, Object> result = new HashMap<String, Object>();
        for (Object id : (List<?>) params.get("attrIds")) {
            if (all != null && all.containsKey(id)) {
                result.put(id.toString(), all.get(id));
            }
        }
        return result;
    }

    /** The filter rules (user.json "rules"): those of the category asked for, else those of none. */
    private static List<Object> rules(String address, Map<?, ?> params) throws Exception {
        Object category = params == null ? null : params.get("category");
        List<Object> result = new ArrayList<Object>();
        JSONArray all = SourceStore.user(address).getJSONArray("rules");
        for (int i = 0; all != null && i < all.size(); i++) {
            JSONObject rule = all.getJSONObject(i);
            if (category == null ? rule.get("category") == null : category.equals(rule.get("category"))) {
                result.add(rule);
            }
        }
        return result;
    }

    /**
     * The messages of the mailbox not deleted (of fid when given) received at or after filter.receivedDate, with
     * all the tags of filter.tags, ordered by received date, at most limit.
     */
    private static List<Object> listMessages(String address, Map<?, ?> params) throws Exception {
        Map<?, ?> filter = (Map<?, ?>) params.get("filter");
        Date start = filter == null ? null : (Date) filter.get("receivedDate");
        List<?> tags = filter == null ? null : (List<?>) filter.get("tags");
        Number fid = (Number) params.get("fid");
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        File[] files = new File(SourceStore.userDir(address), "mails").listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (!f.getName().endsWith(".json") || TargetStore.readObject(f).getBooleanValue("deleted")) {
                continue;
            }
            Map<String, Object> m = message(f);
            if ((fid == null || fid.intValue() == (Integer) m.get("fid"))
                    && (start == null || !((Date) m.get("receivedDate")).before(start))
                    && (tags == null || ((List<?>) m.get("tag")).containsAll(tags))) {
                found.add(m);
            }
        }
        final boolean desc = Boolean.TRUE.equals(params.get("desc"));
        Collections.sort(found, new Comparator<Map<String, Object>>() {
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                int c = ((Date) a.get("receivedDate")).compareTo((Date) b.get("receivedDate"));
                return desc ? -c : c;
            }
        });
        Number limit = (Number) params.get("limit");
        return new ArrayList<Object>(limit == null || limit.intValue() < 0 || limit.intValue() >= found.size() ? found
                : found.subList(0, limit.intValue()));
    }

    /**
     * A message as the list calls give it, from its meta file <mid>.json (dates in ms there); the
     * size is that of <mid>.eml.
     */
    private static Map<String, Object> message(File metaFile) throws Exception {
        JSONObject meta = TargetStore.readObject(metaFile);
        String id = metaFile.getName().replace(".json", "");
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("id", id);
        m.put("fid", meta.getIntValue("fid"));
        m.put("size", new File(metaFile.getParentFile(), id + ".eml").length());
        m.put("label0", meta.getIntValue("label0"));
        m.put("backgroundColor", meta.getIntValue("backgroundColor"));
        m.put("priority", meta.containsKey("priority") ? meta.getIntValue("priority") : 3);
        Map<String, Boolean> flags = new HashMap<String, Boolean>();
        JSONObject f = meta.getJSONObject("flags");
        for (String k : f == null ? Collections.<String>emptySet() : f.keySet()) {
            flags.put(k, f.getBooleanValue(k));
        }
        m.put("flags", flags);
        for (String k : new String[] {"receivedDate", "sentDate", "modifiedDate"}) {
            if (meta.containsKey(k)) {
                m.put(k, new Date(meta.getLongValue(k)));
            }
        }
        List<String> tag = new ArrayList<String>();
        JSONArray t = meta.getJSONArray("tag");
        for (int i = 0; t != null && i < t.size(); i++) {
            tag.add(t.getString(i));
        }
        m.put("tag", tag);
        return m;
    }

    /**
     * The ids of the mails not deleted in which one of the fields of fts.fields (from, to (with cc),
     * subj, cont: the text parts, aname: the attachment names) holds pattern, case-insensitive.
     */
    private static List<String> searchMessages(String address, Map<?, ?> params) throws Exception {
        String pattern = String.valueOf(params.get("pattern")).toLowerCase();
        List<?> fields = java.util.Arrays.asList(String.valueOf(params.get("fts.fields")).split(","));
        List<String> found = new ArrayList<String>();
        File[] files = new File(SourceStore.userDir(address), "mails").listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (!f.getName().endsWith(".eml") || TargetStore.readObject(new File(f.getParentFile(),
                    f.getName().replace(".eml", ".json"))).getBooleanValue("deleted")) {
                continue;
            }
            java.io.InputStream in = new java.io.FileInputStream(f);
            try {
                javax.mail.internet.MimeMessage m = new javax.mail.internet.MimeMessage(
                        javax.mail.Session.getInstance(new java.util.Properties()), in);
                StringBuilder text = new StringBuilder();
                if (fields.contains("from")) {
                    text.append(Objects.toString(m.getHeader("From", ","), "")).append('\n');
                }
                if (fields.contains("to")) {
                    text.append(Objects.toString(m.getHeader("To", ","), ""))
                            .append(Objects.toString(m.getHeader("Cc", ","), "")).append('\n');
                }
                if (fields.contains("subj")) {
                    text.append(Objects.toString(m.getSubject(), "")).append('\n');
                }
                collectParts(m, fields.contains("cont"), fields.contains("aname"), text);
                if (text.toString().toLowerCase().contains(pattern)) {
                    found.add(f.getName().replace(".eml", ""));
                }
            } finally {
                in.close();
            }
        }
        Collections.sort(found);
        return found;
    }

    private static void collectParts(javax.mail.Part part, boolean cont, boolean aname, StringBuilder text)
            throws Exception {
        if (part.isMimeType("multipart/*")) {
            javax.mail.Multipart mp = (javax.mail.Multipart) part.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                collectParts(mp.getBodyPart(i), cont, aname, text);
            }
        } else if (aname && part.getFileName() != null) {
            text.append(javax.mail.internet.MimeUtility.decodeText(part.getFileName())).append('\n');
        } else if (cont && part.getFileName() == null && part.isMimeType("text/*")) {
            text.append(part.getContent()).append('\n');
        }
    }

    /** The folder tree, each with its flags and the counts and sizes of its mails. */
    private static List<Object> folders(String address) throws Exception {
        JSONArray all = SourceStore.user(address).getJSONArray("folders");
        File mails = new File(SourceStore.userDir(address), "mails");
        return children(all == null ? new JSONArray() : all, 0, mails);
    }

    private static List<Object> children(JSONArray all, int parentId, File mails) throws Exception {
        List<Object> result = new ArrayList<Object>();
        for (int i = 0; i < all.size(); i++) {
            JSONObject f = all.getJSONObject(i);
            if (f.getIntValue("parentId") != parentId) {
                continue;
            }
            int id = f.getIntValue("id");
            int count = 0;
            int unread = 0;
            long size = 0;
            long unreadSize = 0;
            File[] files = mails.listFiles();
            for (File m : files == null ? new File[0] : files) {
                if (m.getName().endsWith(".json")) {
                    JSONObject meta = TargetStore.readObject(m);
                    if (meta.getIntValue("fid") == id) {
                        long len = new File(mails, m.getName().replace(".json", ".eml")).length();
                        count++;
                        size += len;
                        JSONObject flags = meta.getJSONObject("flags");
                        if (flags == null || !flags.getBooleanValue("read")) {
                            unread++;
                            unreadSize += len;
                        }
                    }
                }
            }
            Map<String, Object> box = new HashMap<String, Object>();
            box.put("id", id);
            box.put("name", f.getString("name"));
            Map<String, Object> flags = new HashMap<String, Object>();
            flags.put("system", f.getBooleanValue("system"));
            flags.put("pop", f.getBooleanValue("pop"));
            box.put("flags", flags);
            Map<String, Object> stats = new HashMap<String, Object>();
            stats.put("messageCount", count);
            stats.put("messageSize", size);
            stats.put("unreadMessageCount", unread);
            stats.put("unreadMessageSize", unreadSize);
            stats.put("threadCount", count);
            stats.put("unreadThreadCount", unread);
            box.put("stats", stats);
            List<Object> kids = children(all, id, mails);
            if (!kids.isEmpty()) {
                box.put("children", kids);
            }
            result.add(box);
        }
        return result;
    }

    /**
     * The tags (user.json "tags": name, color, show) as [name, {color, show}], with stats the count
     * and size of the mails carrying each (meta "tag") and the thread count (one a mail).
     */
    private static List<Object> tags(String address, boolean stats) throws Exception {
        JSONArray all = SourceStore.user(address).getJSONArray("tags");
        List<Object> result = new ArrayList<Object>();
        File[] files = new File(SourceStore.userDir(address), "mails").listFiles();
        for (int i = 0; all != null && i < all.size(); i++) {
            JSONObject tag = all.getJSONObject(i);
            List<Object> entry = new ArrayList<Object>();
            entry.add(tag.getString("name"));
            Map<String, Integer> attrs = new HashMap<String, Integer>();
            for (String k : new String[] {"color", "show"}) {
                if (tag.containsKey(k)) {
                    attrs.put(k, tag.getInteger(k));
                }
            }
            entry.add(attrs);
            if (stats) {
                int count = 0;
                long size = 0;
                for (File f : files == null ? new File[0] : files) {
                    JSONArray t = f.getName().endsWith(".json") ? TargetStore.readObject(f).getJSONArray("tag") : null;
                    if (t != null && t.contains(tag.getString("name"))) {
                        count++;
                        size += new File(f.getParentFile(), f.getName().replace(".json", ".eml")).length();
                    }
                }
                entry.add(count);
                entry.add(size);
                entry.add(count);
            }
            result.add(entry);
        }
        return result;
    }

    /** The metas of the net-disk files (netfiles/<id>.json), each with its id. */
    private static List<JSONObject> netFileMetas(String address) throws Exception {
        List<JSONObject> result = new ArrayList<JSONObject>();
        File[] files = new File(SourceStore.userDir(address), "netfiles").listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.getName().endsWith(".json")) {
                JSONObject meta = TargetStore.readObject(f);
                meta.put("id", f.getName().replace(".json", ""));
                meta.put("size", new File(f.getParentFile(), meta.getString("id") + ".dat").length());
                result.add(meta);
            }
        }
        return result;
    }

    /**
     * The net-disk folder id (0 the root, else one of user.json "netFolders": id, name, parentId)
     * with its subfolders, and with stats the count and size of its own files; null when unknown.
     */
    private static Map<String, Object> netFolder(String address, int id, boolean stats) throws Exception {
        JSONArray all = SourceStore.user(address).getJSONArray("netFolders");
        all = all == null ? new JSONArray() : all;
        String name = id == 0 ? "root" : null;
        for (int i = 0; i < all.size(); i++) {
            if (all.getJSONObject(i).getIntValue("id") == id) {
                name = all.getJSONObject(i).getString("name");
            }
        }
        if (name == null) {
            return null;
        }
        Map<String, Object> folder = new HashMap<String, Object>();
        folder.put("id", id);
        folder.put("name", name);
        List<Object> children = new ArrayList<Object>();
        for (int i = 0; i < all.size(); i++) {
            if (all.getJSONObject(i).getIntValue("parentId") == id && all.getJSONObject(i).getIntValue("id") != id) {
                children.add(netFolder(address, all.getJSONObject(i).getIntValue("id"), stats));
            }
        }
        folder.put("children", children);
        if (stats) {
            int count = 0;
            long size = 0;
            for (JSONObject meta : netFileMetas(address)) {
                if (meta.getIntValue("fid") == id) {
                    count++;
                    size += meta.getLongValue("size");
                }
            }
            Map<String, Object> st = new HashMap<String, Object>();
            st.put("fileCount", count);
            st.put("fileSize", size);
            folder.put("stats", st);
        }
        return folder;
    }

    /** The files of folder fid (of every folder without one), by creation date, at most limit. */
    private static List<Object> netFiles(String address, Map<?, ?> params) throws Exception {
        Number fid = (Number) params.get("fid");
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (JSONObject meta : netFileMetas(address)) {
            if (fid == null || fid.intValue() == meta.getIntValue("fid")) {
                Map<String, Object> file = new HashMap<String, Object>();
                file.put("id", meta.getString("id"));
                file.put("fid", meta.getIntValue("fid"));
                file.put("name", meta.getString("name"));
                file.put("size", meta.getLongValue("size"));
                file.put("creationDate", new Date(meta.getLongValue("creationDate")));
                found.add(file);
            }
        }
        final boolean desc = Boolean.TRUE.equals(params.get("desc"));
        Collections.sort(found, new Comparator<Map<String, Object>>() {
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                int c = ((Date) a.get("creationDate")).compareTo((Date) b.get("creationDate"));
                return desc ? -c : c;
            }
        });
        Number limit = (Number) params.get("limit");
        return new ArrayList<Object>(limit == null || limit.intValue() < 0 || limit.intValue() >= found.size() ? found
                : found.subList(0, limit.intValue()));
    }
    /** The user.json list as the API gives it: the fields named ...Date or modtime (ms in the store) as dates. */
    private static List<Object> withDates(JSONArray list) {
        List<Object> result = new ArrayList<Object>();
        for (int i = 0; list != null && i < list.size(); i++) {
            Map<String, Object> m = new HashMap<String, Object>(list.getJSONObject(i));
            for (Map.Entry<String, Object> e : m.entrySet()) {
                if (e.getKey().endsWith("Date") || e.getKey().equals("modtime")) {
                    e.setValue(new Date(((Number) e.getValue()).longValue()));
                }
            }
            result.add(m);
        }
        return result;
    }

    /** The POP agents (user.json "popAccounts") without what only the host scripts give: passwords and uids. */
    private static List<Object> popAccounts(String address) throws Exception {
        List<Object> result = new ArrayList<Object>();
        JSONArray all = SourceStore.user(address).getJSONArray("popAccounts");
        for (int i = 0; all != null && i < all.size(); i++) {
            JSONObject pop = (JSONObject) all.getJSONObject(i).clone();
            pop.remove("encodedPassword");
            pop.remove("uidls");
            result.add(pop);
        }
        return result;
    }

    /** Drops the scheduled mails (user.json "scheduled", by "id" or the part of it after ":") of those ids: they are not sent. */
    private static void cancelScheduled(String address, List<?> ids) throws Exception {
        JSONObject user = SourceStore.user(address);
        JSONArray scheduled = user.getJSONArray("scheduled");
        for (int i = scheduled == null ? -1 : scheduled.size() - 1; i >= 0; i--) {
            String id = scheduled.getJSONObject(i).getString("id");
            if (ids.contains(id) || ids.contains(id.substring(id.indexOf(':') + 1))) {
                scheduled.remove(i);
            }
        }
        SourceStore.saveUser(address, user);
    }
}
