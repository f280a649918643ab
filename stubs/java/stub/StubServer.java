/*
 * Stand-in for the HTTP services of the two mail servers that the code calls: one program on
 * 127.0.0.1 (the JDK's com.sun.net.httpserver) answering each path from the source store
 * (stub.SourceStore) and the target store (stub.TargetStore). Start: bin/run stub.StubServer [port]
 * (default 8180); it also starts the socket API listener (stub.SourceSocketApi) on api.port of
 * conf/cmapi.properties and the SMTP relay (stub.SmtpRelay) on smtp-port of conf/hmail_rpc.xml.
 * Paths:
 *   /movecoremail/api?func=getDomain&domain=D       the ids of <D>/domain.json; an unknown domain
 *                                                   answers code and msg DOMAIN.INVALID
 *   /movecoremail/api?func=moveAccountStart&domain_id=&account_name=<local part>&converted=
 *                                                   the account's status (user.json "status":
 *                                                   deleted 5, suspended 1, else 0), exp_time
 *                                                   ("expireTime", ms) and sms/yixin/pushmail (named
 *                                                   in "services"); locks the account ("locked",
 *                                                   "moveStart")
 *   /movecoremail/api?func=moveAccountEnd&...        unlocks it and records "moveEnd", "converted"
 *   /ym/tmp/unlockuser.jsp?uid=<address>            unlocks the account: "true", or "false" when
 *                                                   the store lacks it
 *   /rdmailquery/log/call.do?op=getDeleteMailLogs|getUnDeleteMailLogs&domainId=&accounts=&start=&end=
 *                                                   the entries of user.json "deleteLog" ({mid, ip,
 *                                                   precode, time, restored}, times in ms) deleted
 *                                                   (restored) within [start, end]
 *   /ym/tmp/userutil.jsp?password=&attr=popweb&uid=<address>
 *                                                   "ok", "popweb: <n>" and one line "<i>
 *                                                   PopWeb_Email=..&PopWeb_Password=.." a POP agent
 *                                                   of user.json "popAccounts" (username,
 *                                                   encodedPassword); "fail" for an unknown account
 *   /mailapp/qiyearchive/api?op=migrateAccount&domain=&account_name=&newDomain=
 *                                                   the archive service: files the archive record
 *                                                   of the target account <account_name>@<domain>
 *                                                   (archive.json) under newDomain ("domain");
 *                                                   404 when the target store lacks the account
 *   /mailapp/commonweb/internal/getBindInfo?account=<address>
 *                                                   bindInfo.recoverStatus: user.json
 *                                                   "recoverStatus"; code USER.INVALID when unknown
 * Any other path or function answers 404.
 */
package stub;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.dao.account.Account;
import com.netease.hmail.server.migrate.SysConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class StubServer {
    private StubServer() {
    }

    /** Serves on 127.0.0.1:port (0 takes a free one: see getAddress()). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8180;
        start(port);
        Properties api = new Properties();
        InputStream in = new FileInputStream("conf/cmapi.properties");
        try {
            api.load(in);
        } finally {
            in.close();
        }
        int apiPort = Integer.parseInt(api.getProperty("api.port").trim());
        SourceSocketApi.start(apiPort);
        SysConfig.init();
        int smtpPort = Integer.parseInt(SysConfig.getSetting("smtp-port", "10025"));
        SmtpRelay.start(smtpPort);
        System.out.println("stand-in server on 127.0.0.1:" + port + ", socket API on 127.0.0.1:" + apiPort
                + ", SMTP relay on 127.0.0.1:" + smtpPort
                + ", source store " + SourceStore.root() + ", target store " + TargetStore.root());
        Thread.currentThread().join();
    }

    private static synchronized void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            if ("/movecoremail/api".equals(path)) {
                body = moveService(q);
            } else if ("/ym/tmp/unlockuser.jsp".equals(path)) {
                body = unlockUser(q.get("uid"));
            } else if ("/rdmailquery/log/call.do".equals(path)) {
                body = logSearch(q);
            } else if ("/ym/tmp/userutil.jsp".equals(path)) {
                body = popWeb(q.get("uid"));
            } else if ("/mailapp/qiyearchive/api".equals(path) && "migrateAccount".equals(q.get("op"))) {
                body = migrateArchive(q.get("account_name") + "@" + q.get("domain"), q.get("newDomain"));
            } else if ("/mailapp/commonweb/internal/getBindInfo".equals(path)) {
                body = bindInfo(q.get("account"));
            } else {
                body = null;
            }
            if (body == null) {
                status = 404;
                body = "not found: " + exchange.getRequestURI();
            }
        } catch (Exception e) {
            status = 500;
            body = e.toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                body.startsWith("{") ? "application/json; charset=UTF-8" : "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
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

    private static String moveService(Map<String, String> q) throws IOException {
        String func = q.get("func");
        JSONObject answer = new JSONObject();
        if ("getDomain".equals(func)) {
            File f = new File(SourceStore.root(), String.valueOf(q.get("domain")).toLowerCase() + "/domain.json");
            if (!f.isFile()) {
                return fail(answer, "DOMAIN.INVALID");
            }
            JSONObject domain = TargetStore.readObject(f);
            JSONObject result = new JSONObject();
            result.put("domain_id", domain.get("domainId"));
            Object org = domain.get("orgId");
            if (org instanceof Number) {
                result.put("org_id", org);
            }
            result.put("orgid", org == null ? null : org.toString());
            answer.put("result", result);
        } else if ("moveAccountStart".equals(func) || "moveAccountEnd".equals(func)) {
            File domainDir = domainById(q.get("domain_id"));
            String address = domainDir == null ? null : q.get("account_name") + "@" + domainDir.getName();
            JSONObject user = address == null ? null : SourceStore.user(address);
            if (user == null) {
                return fail(answer, "USER.INVALID");
            }
            if ("moveAccountStart".equals(func)) {
                JSONObject account = new JSONObject();
                String status = user.getString("status");
                account.put("status", "deleted".equalsIgnoreCase(status) ? 5 : "suspended".equalsIgnoreCase(status) ? 1 : 0);
                if (user.containsKey("expireTime")) {
                    account.put("exp_time", user.getLongValue("expireTime"));
                }
                JSONArray services = user.getJSONArray("services");
                for (String s : new String[] {"sms", "yixin", "pushmail"}) {
                    account.put(s, services != null && services.contains(s));
                }
                JSONObject result = new JSONObject();
                result.put("account", account);
                answer.put("result", result);
                user.put("locked", true);
                user.put("moveStart", System.currentTimeMillis());
            } else {
                user.remove("locked");
                user.put("moveEnd", System.currentTimeMillis());
                user.put("converted", Boolean.parseBoolean(q.get("converted")));
            }
            SourceStore.saveUser(address, user);
        } else {
            return null;
        }
        answer.put("code", "200");
        return answer.toJSONString();
    }

    private static String fail(JSONObject answer, String code) {
        answer.put("code", code);
        answer.put("msg", code);
        return answer.toJSONString();
    }

    /** The source store's domain folder whose domain.json has that domainId, or null. */
    private static File domainById(String id) throws IOException {
        File[] dirs = SourceStore.root().listFiles();
        for (File d : dirs == null ? new File[0] : dirs) {
            File f = new File(d, "domain.json");
            if (f.isFile() && String.valueOf(id).equals(TargetStore.readObject(f).getString("domainId"))) {
                return d;
            }
        }
        return null;
    }

    private static String unlockUser(String uid) throws IOException {
        JSONObject user = uid == null ? null : SourceStore.user(uid);
        if (user == null) {
            return "false";
        }
        user.remove("locked");
        SourceStore.saveUser(uid, user);
        return "true";
    }

    /** The deletions (getDeleteMailLogs) or restorations (getUnDeleteMailLogs) in the window. */
    private static String logSearch(Map<String, String> q) throws Exception {
        String op = q.get("op");
        boolean deletes = "getDeleteMailLogs".equals(op);
        if (!deletes && !"getUnDeleteMailLogs".equals(op)) {
            return null;
        }
        Date start = time(q.get("start"));
        Date end = time(q.get("end"));
        File domainDir = domainById(q.get("domainId"));
        JSONArray list = new JSONArray();
        String accounts = q.get("accounts");
        for (String name : domainDir == null || accounts == null ? new String[0] : accounts.split(",")) {
            JSONObject user = SourceStore.user(name.trim() + "@" + domainDir.getName());
            JSONArray log = user == null ? null : user.getJSONArray("deleteLog");
            for (int i = 0; log != null && i < log.size(); i++) {
                JSONObject e = log.getJSONObject(i);
                Long at = e.getLong(deletes ? "time" : "restored");
                // the window is given to the second
                if (at == null || start != null && at < start.getTime()
                        || end != null && at / 1000 * 1000 > end.getTime()) {
                    continue;
                }
                JSONObject entry = new JSONObject();
                entry.put("mid", e.getString("mid"));
                if (deletes) {
                    entry.put("ip", e.getString("ip"));
                    entry.put("precode", e.getString("precode"));
                    entry.put("delete_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(at)));
                } else {
                    entry.put("account_name", name.trim());
                    entry.put("domain", domainDir.getName());
                    entry.put("sys", "cm");
                }
                list.add(entry);
            }
        }
        JSONObject result = new JSONObject();
        result.put("total", list.size());
        result.put("limit", list.size());
        result.put("skip", 0);
        result.put("list", list);
        JSONObject answer = new JSONObject();
        answer.put("code", "200");
        answer.put("result", result);
        return answer.toJSONString();
    }

    /** "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"; null when absent. */
    private static Date time(String text) throws ParseException {
        if (text == null) {
            return null;
        }
        return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
    }

    /** The account's POP agents with their encoded passwords, as the popweb attribute lists them. */
    private static String popWeb(String uid) throws IOException {
        JSONObject user = uid == null ? null : SourceStore.user(uid);
        if (user == null) {
            return "fail: no such user " + uid;
        }
        JSONArray pops = user.getJSONArray("popAccounts");
        StringBuilder sb = new StringBuilder("ok\npopweb: " + (pops == null ? 0 : pops.size()) + "\n");
        for (int i = 0; pops != null && i < pops.size(); i++) {
            JSONObject pop = pops.getJSONObject(i);
            sb.append(i).append(" PopWeb_Email=").append(URLEncoder.encode(pop.getString("username"), "UTF-8"))
                    .append("&PopWeb_Password=").append(URLEncoder.encode(pop.getString("encodedPassword"), "UTF-8"))
                    .append('\n');
        }
        return sb.toString();
    }

    /** Files the target account's archive record under the new domain; null (404) without the account. */
    private static String migrateArchive(String address, String newDomain) throws IOException {
        Account account = TargetStore.account(address);
        if (account == null) {
            return null;
        }
        File f = new File(TargetStore.mailboxDir(account.getMainAccountId()), "archive.json");
        if (f.exists()) {
            JSONObject record = TargetStore.readObject(f);
            record.put("domain", newDomain);
            TargetStore.write(f, record);
        }
        return "{\"code\":\"200\"}";
    }

    private static String bindInfo(String address) throws IOException {
        JSONObject user = address == null ? null : SourceStore.user(address);
        JSONObject answer = new JSONObject();
        if (user == null) {
            return fail(answer, "USER.INVALID");
        }
        JSONObject bindInfo = new JSONObject();
        bindInfo.put("recoverStatus", user.getBooleanValue("recoverStatus"));
        JSONObject result = new JSONObject();
        result.put("bindInfo", bindInfo);
        answer.put("code", "200");
        answer.put("result", result);
        return answer.toJSONString();
    }
}
