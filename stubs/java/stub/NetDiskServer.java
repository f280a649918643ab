/*
 * Stand-in for the target's net-disk server (NetFS), which netfile.* and netfs.* call: registered
 * by stub.StubServer on its port. Each account's net disk lives in the target store (stub.TargetStore):
 *   netdisk/<address>/disk.json    the user (id, account; made by activateUser) with its dirs
 *                                  ({id, parentId, dirName}; parent -1 is the root) and files
 *                                  ({id, parentId, fileName, size, createTime, updateTime}, ms)
 *   netdisk/<address>/files/<id>   the content of file <id>
 * Ids come from the store's counter "netdisk". Sessions live in memory.
 * Paths:
 *   /domain/login/getcookie.jsp?uid=<address>    {"sess": cookie} for an account of the target store
 *                                                (made first from its accounts.txt, as a program does)
 *   /fs/server?op=<op>&account=<address>&...     JSON {"code": "200", ...}; other codes: 401 no or
 *                                                another account's session, 404 unknown user, dir
 *                                                or file. The session is the cookie (header Cookie
 *                                                QIYE_SESS=.. or QIYE_SESS) or the SID (Authorization)
 *     genSID (cookie; duration)                  result.session.SID
 *     checkUser (SID)                            result.type 2 and result.user once activated, else 1
 *     activateUser (cookie)                      makes the user: result.type 2, result.user
 *     createDir (cookie; body {dir: {dirName, parentId}})   result.dir; a dir of that name under
 *                                                that parent is answered as it is
 *     getDirFilesPaged (cookie; id, pageIndex, pageSize, getFiles, desc)   result.dir: files (by id,
 *                                                desc: reversed; one page) and subdirs of dir id
 *     getDir (SID; id)                           dir
 *     getDirStructure (QIYE_SESS; id, recursive) result.dir with its subdirs (all levels when
 *                                                recursive is 1)
 *     updateFile (cookie; body {file: {id, createTime, updateTime}})   result.file
 *     delFiles (cookie; body {files: [{id}]})    results: code and id of each file
 *   /fs/formUpload?ck=<cookie>                   multipart (uid, parentId, createTime, updateTime,
 *                                                one file part named by its URL-encoded name):
 *                                                {"code": 200, "success": [{id, filename}]} or
 *                                                "fail" with reason; a taken name gets " (n)"
 */
package stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class NetDiskServer {
    /** Session cookies and SIDs to the account they were given to. */
    private static final Map<String, String> SESSIONS = new HashMap<String, String>();

    private NetDiskServer() {
    }

    public static void register(HttpServer server) {
        HttpHandler handler = new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        };
        server.createContext("/domain/login/getcookie.jsp", handler);
        server.createContext("/fs/server", handler);
        server.createContext("/fs/formUpload", handler);
    }

    private static synchronized void serve(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("getcookie.jsp")) {
                answer = new JSONObject();
                TargetStore.createListedAccounts();
                if (TargetStore.account(q.get("uid")) != null) {
                    String cookie = UUID.randomUUID().toString();
                    SESSIONS.put(cookie, q.get("uid").toLowerCase());
                    answer.put("sess", cookie);
                }
            } else if (path.endsWith("formUpload")) {
                answer = upload(SESSIONS.get(q.get("ck")), exchange.getRequestHeaders().getFirst("Content-Type"), body);
            } else {
                answer = fsServer(q, session(exchange), new String(body, StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            answer = code("500");
            answer.put("msg", e.toString());
        }
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The account of the request's cookie or SID, or null. */
    private static String session(HttpExchange exchange) {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String key = cookie != null && cookie.startsWith("QIYE_SESS=") ? cookie.substring(10)
            : exchange.getRequestHeaders().getFirst("QIYE_SESS");
        if (key == null) {
            key = exchange.getRequestHeaders().getFirst("Authorization");
        }
        return key == null ? null : SESSIONS.get(key);
    }

    private static JSONObject fsServer(Map<String, String> q, String session, String body) throws IOException {
        String op = q.get("op");
        String account = q.get("account") == null ? null : q.get("account").toLowerCase();
        if (session == null || !session.equals(account)) {
            return code("401");
        }
        File file = diskFile(account);
        JSONObject disk = TargetStore.readObject(file);
        JSONObject result = new JSONObject();
        JSONObject answer = code("200");
        answer.put("result", result);
        if ("genSID".equals(op)) {
            String sid = UUID.randomUUID().toString();
            SESSIONS.put(sid, account);
            result.put("session", new JSONObject(java.util.Collections.<String, Object>singletonMap("SID", sid)));
            return answer;
        }
        if ("checkUser".equals(op)) {
            result.put("code", "200");
            result.put("type", disk.containsKey("id") ? 2 : 1);
            if (disk.containsKey("id")) {
                result.put("user", user(disk));
            }
            return answer;
        }
        if ("activateUser".equals(op)) {
            if (!disk.containsKey("id")) {
                disk.put("id", TargetStore.nextId("netdisk"));
                disk.put("account", account);
                disk.put("dirs", new JSONArray());
                disk.put("files", new JSONArray());
                TargetStore.write(file, disk);
            }
            result.put("type", 2);
            result.put("user", user(disk));
            return answer;
        }
        if (!disk.containsKey("id")) {
            return code("404");
        }
        long id = q.containsKey("id") ? Long.parseLong(q.get("id")) : 0;
        if ("createDir".equals(op)) {
            JSONObject dir = JSON.parseObject(body).getJSONObject("dir");
            long parent = dir.getLongValue("parentId");
            if (parent != -1 && find(disk, "dirs", parent) == null) {
                return code("404");
            }
            JSONObject made = null;
            for (Object d : disk.getJSONArray("dirs")) {
                JSONObject o = (JSONObject) d;
                if (o.getLongValue("parentId") == parent && o.getString("dirName").equals(dir.getString("dirName"))) {
                    made = o;
                }
            }
            if (made == null) {
                made = new JSONObject();
                made.put("id", TargetStore.nextId("netdisk"));
                made.put("parentId", parent);
                made.put("dirName", dir.getString("dirName"));
                disk.getJSONArray("dirs").add(made);
                TargetStore.write(file, disk);
            }
            result.put("dir", made);
        } else if ("getDirFilesPaged".equals(op) || "getDir".equals(op) || "getDirStructure".equals(op)) {
            JSONObject dir = id == -1 ? root() : find(disk, "dirs", id);
            if (dir == null) {
                return code("404");
            }
            dir = (JSONObject) dir.clone();
            if ("getDir".equals(op)) {
                answer.put("dir", dir);
                return answer;
            }
            if ("getDirStructure".equals(op)) {
                result.put("dir", tree(disk, dir, "1".equals(q.get("recursive"))));
                return answer;
            }
            dir.put("subdirs", children(disk, "dirs", id));
            if ("true".equals(q.get("getFiles"))) {
                List<Object> files = children(disk, "files", id);
                if ("1".equals(q.get("desc"))) {
                    java.util.Collections.reverse(files);
                }
                int size = Integer.parseInt(q.get("pageSize"));
                long from = Math.min((long) Integer.parseInt(q.get("pageIndex")) * size, files.size());
                dir.put("files", files.subList((int) from, (int) Math.min(from + size, files.size())));
            }
            result.put("dir", dir);
        } else if ("updateFile".equals(op)) {
            JSONObject change = JSON.parseObject(body).getJSONObject("file");
            JSONObject f = find(disk, "files", change.getLongValue("id"));
            if (f == null) {
                return code("404");
            }
            f.put("createTime", change.getLong("createTime"));
            f.put("updateTime", change.getLong("updateTime"));
            TargetStore.write(file, disk);
            result.put("file", f);
        } else if ("delFiles".equals(op)) {
            JSONArray results = new JSONArray();
            for (Object o : JSON.parseObject(body).getJSONArray("files")) {
                long fid = ((JSONObject) o).getLongValue("id");
                JSONObject f = find(disk, "files", fid);
                JSONObject r = code(f == null ? "404" : "200");
                r.put("result", new JSONObject(java.util.Collections.<String, Object>singletonMap("id", fid)));
                results.add(r);
                if (f != null) {
                    disk.getJSONArray("files").remove(f);
                    new File(file.getParentFile(), "files/" + fid).delete();
                }
            }
            TargetStore.write(file, disk);
            answer.remove("result");
            answer.put("results", results);
        } else {
            return code("404");
        }
        return answer;
    }

    private static JSONObject upload(String account, String contentType, byte[] body) throws IOException {
        JSONObject answer = new JSONObject();
        answer.put("code", 200);
        File diskFile = account == null ? null : diskFile(account);
        JSONObject disk = diskFile == null ? new JSONObject() : TargetStore.readObject(diskFile);
        Map<String, String> fields = new HashMap<String, String>();
        String name = null;
        byte[] content = null;
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
        List<byte[]> parts = split(body, boundary.getBytes(StandardCharsets.ISO_8859_1));
        for (byte[] part : parts) {
            int end = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            if (end < 0) {
                continue;
            }
            String head = new String(part, 0, end, StandardCharsets.UTF_8);
            byte[] value = java.util.Arrays.copyOfRange(part, end + 4, Math.max(end + 4, part.length - 2));
            String field = param(head, "name");
            if (param(head, "filename") != null) {
                name = URLDecoder.decode(param(head, "filename"), "UTF-8");
                content = value;
            } else if (field != null) {
                fields.put(field, new String(value, StandardCharsets.UTF_8));
            }
        }
        String reason = null;
        long parent = fields.containsKey("parentId") ? Long.parseLong(fields.get("parentId")) : -1;
        if (!disk.containsKey("id") || !String.valueOf(disk.get("id")).equals(fields.get("uid"))) {
            reason = "USER.INVALID";
        } else if (name == null) {
            reason = "NO_FILE";
        } else if (parent != -1 && find(disk, "dirs", parent) == null) {
            reason = "DIR.NOT_FOUND";
        }
        if (reason != null) {
            JSONObject fail = new JSONObject();
            fail.put("filename", name);
            fail.put("reason", reason);
            fail.put("errorMsg", reason);
            answer.put("fail", new JSONArray(java.util.Collections.<Object>singletonList(fail)));
            return answer;
        }
        String taken = name;
        for (int n = 1; named(disk, parent, taken); n++) {
            int dot = name.lastIndexOf('.');
            taken = dot > 0 ? name.substring(0, dot) + " (" + n + ")" + name.substring(dot) : name + " (" + n + ")";
        }
        long now = System.currentTimeMillis();
        JSONObject f = new JSONObject();
        f.put("id", TargetStore.nextId("netdisk"));
        f.put("parentId", parent);
        f.put("fileName", taken);
        f.put("size", content.length);
        f.put("createTime", time(fields.get("createTime"), now));
        f.put("updateTime", time(fields.get("updateTime"), now));
        disk.getJSONArray("files").add(f);
        File data = new File(diskFile.getParentFile(), "files/" + f.get("id"));
        data.getParentFile().mkdirs();
        Files.write(data.toPath(), content);
        TargetStore.write(diskFile, disk);
        JSONObject success = new JSONObject();
        success.put("id", f.get("id"));
        success.put("filename", taken);
        answer.put("success", new JSONArray(java.util.Collections.<Object>singletonList(success)));
        return answer;
    }

    static File diskFile(String account) {
        return new File(TargetStore.root(), "netdisk/" + account.toLowerCase() + "/disk.json");
    }

    private static boolean named(JSONObject disk, long parent, String name) {
        for (Object o : children(disk, "files", parent)) {
            if (((JSONObject) o).getString("fileName").equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static long time(String text, long now) {
        return text == null || !text.trim().matches("-?\\d+") ? now : Long.parseLong(text.trim());
    }

    private static JSONObject tree(JSONObject disk, JSONObject dir, boolean recursive) {
        JSONArray subdirs = new JSONArray();
        for (Object o : children(disk, "dirs", dir.getLongValue("id"))) {
            JSONObject sub = (JSONObject) ((JSONObject) o).clone();
            subdirs.add(recursive ? tree(disk, sub, true) : sub);
        }
        dir.put("subdirs", subdirs);
        return dir;
    }

    private static JSONObject root() {
        JSONObject root = new JSONObject();
        root.put("id", -1L);
        root.put("dirName", "/");
        return root;
    }

    private static List<Object> children(JSONObject disk, String kind, long parent) {
        List<Object> list = new ArrayList<Object>();
        for (Object o : disk.getJSONArray(kind)) {
            if (((JSONObject) o).getLongValue("parentId") == parent) {
                list.add(o);
            }
        }
        return list;
    }

    private static JSONObject find(JSONObject disk, String kind, long id) {
        for (Object o : disk.getJSONArray(kind)) {
            if (((JSONObject) o).getLongValue("id") == id) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    private static JSONObject user(JSONObject disk) {
        JSONObject user = new JSONObject();
        user.put("id", disk.get("id"));
        user.put("account", disk.get("account"));
        return user;
    }

    private static JSONObject code(String code) {
        JSONObject o = new JSONObject();
        o.put("code", code);
        return o;
    }

    /** The value of name="..." in a part's headers, or null. */
    private static String param(String head, String name) {
        int i = head.indexOf(" " + name + "=\"");
        if (i < 0) {
            i = head.indexOf(";" + name + "=\"");
        }
        if (i < 0) {
            return null;
        }
        int start = i + name.length() + 3;
        return head.substring(start, head.indexOf('"', start));
    }

    /** The parts between the boundaries, each without the line break that follows its boundary. */
    private static List<byte[]> split(byte[] body, byte[] boundary) {
        List<byte[]> parts = new ArrayList<byte[]>();
        int at = indexOf(body, boundary, 0);
        while (at >= 0) {
            int start = at + boundary.length + 2;
            int next = indexOf(body, boundary, start);
            if (next < 0) {
                break;
            }
            parts.add(java.util.Arrays.copyOfRange(body, start, next));
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        for (int i = from; i <= data.length - what.length; i++) {
            int j = 0;
            while (j < what.length && data[i + j] == what[j]) {
                j++;
            }
            if (j == what.length) {
                return i;
            }
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n = in.read(buf); n > 0; n = in.read(buf)) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }
}
