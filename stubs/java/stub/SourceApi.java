/*
 * Stand-in support: answers the source mail server's in-process API functions from the source
 * store (stub.SourceStore). A function id it does not know, or an account the store does not
 * hold, answers an error code, as the server does.
 */
package stub;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
}
