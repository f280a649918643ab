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
 *   /movecoremail/api?func=createOnHmail&domain=D   makes the target domain <D>.move (NEW) with an
 *                                                   account for each account of D; its id is the
 *                                                   temporary domain_id (domain.json "moveDomainId")
 *   /movecoremail/api?func=<f>&domain_id=<temporary id>   for D: getAccountList (D's accounts),
 *                                                   createMaillist (mail lists of domain.json
 *                                                   "mailLists" in <D>.move), checkChangeMailSystem
 *                                                   (ACCOUNT.NOTREADY unless every account has
 *                                                   "moveEnd" and no "locked"), moveAutoBack and
 *                                                   changeMailSystemToHmail/ToCoremail (recorded in
 *                                                   domain.json), renameOnHmail (<D>.move and its
 *                                                   accounts become D), renameOnCoremail (the source
 *                                                   folder D becomes <D>.move)
 *   /movecoremail/api?func=getHMDomain&domain=D&suffix=S   isExist: the target store holds the
 *                                                   domain D+S (S trimmed)
 *   /movecoremail/api?func=deleteHMDomain&domain=D&suffix=S   removes the target domain D+S with its
 *                                                   accounts and mailboxes; isSuccess false without it
 *   /movecoremail/api?func=cleanMovecoremailData&domain=D   drops the move records of source domain D
 *                                                   (domain.json and each user.json); DOMAIN.INVALID
 *                                                   when the store lacks D
 *   /movecoremail/api?func=rollbackToCoremail&domain=D   the source domain D (or D.move, which takes
 *                                                   the name D again) gets mailSystem "coremail" and
 *                                                   "rolledBack" in domain.json
 *   /ym/tmp/unlockuser.jsp?uid=<address>            unlocks the account: "true", or "false" when
 *                                                   the store lacks it
 *   /ym/tmp/lockdomain.jsp?action=disable|enable&domain=D   locks (domain.json "locked") or unlocks
 *                                                   the source domain D: "true", "false" without it
 *   /rdmailquery/log/call.do?op=getDeleteMailLogs|getUnDeleteMailLogs&domainId=&accounts=&start=&end=
 *                                                   the entries of user.json "deleteLog" ({mid, ip,
 *                                                   precode, time, restored}, times in ms) deleted
 *                                                   (restored) within [start, end]
 *   /ym/tmp/userutil.jsp?password=&attr=popweb&uid=<address>
 *                                                   "ok", "popweb: <n>" and one line "<i>
 *                                                   PopWeb_Email=..&PopWeb_Password=.." a POP agent
 *                                                   of user.json "popAccounts" (username,
 *                                                   encodedPassword); none for a mail list of
 *                                                   domain.json "mailLists"; "fail" for an unknown account
 *   /mailapp/qiyearchive/api?op=migrateAccount&domain=&account_name=&newDomain=
 *                                                   the archive service: files the archive record
 *                                                   of the target account <account_name>@<domain>
 *                                                   (archive.json) under newDomain ("domain");
 *                                                   404 when the target store lacks the account
 *   /mailapp/commonweb/internal/getBindInfo?account=<address>
 *                                                   bindInfo.recoverStatus: user.json
 *                                                   "recoverStatus"; code USER.INVALID when unknown
 *   /coremail/s?func=...                            the source's XML-over-HTTP API (stub.SourceHttpApi)
 *   /domain/login/getcookie.jsp, /fs/server, /fs/formUpload   the net-disk server (stub.NetDiskServer)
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.dao.account.Account;
import com.netease.hmail.dao.account.AccountAssistAttrSet;
import com.netease.hmail.dao.account.Domain;
import com.netease.hmail.dao.account.DomainServiceImpl;
import com.netease.hmail.dao.account.OrganizationServiceImpl;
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
        server.createContext("/coremail/s", new SourceHttpApi());
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        NetDiskServer.register(server);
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
            } else if ("/ym/tmp/lockdomain.jsp".equals(path)) {
                body = lockDomain(q.get("domain"), q.get("action"));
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

    private static String moveService(Map<String, String> q) throws Exception {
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
            File domainDir = domainById("domainId", q.get("domain_id"));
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
        } else if (func != null && func.matches("getHMDomain|deleteHMDomain|cleanMovecoremailData|rollbackToCoremail")) {
            return domainByName(func, q, answer);
        } else {
            return domainMove(func, q, answer);
        }
        answer.put("code", "200");
        return answer.toJSONString();
    }

    /** The move service's functions that name a domain: the target's D+suffix, or the source's D. */
    private static String domainByName(String func, Map<String, String> q, JSONObject answer) throws Exception {
        String name = String.valueOf(q.get("domain")).trim().toLowerCase();
        JSONObject result = new JSONObject();
        if (func.endsWith("HMDomain")) {
            name += String.valueOf(q.get("suffix")).trim().toLowerCase();
            File f = new File(TargetStore.root(), "domains/" + name + ".json");
            boolean exists = f.isFile();
            if ("getHMDomain".equals(func)) {
                result.put("isExist", exists);
            } else {
                File[] accounts = new File(TargetStore.root(), "accounts").listFiles();
                for (File a : exists && accounts != null ? accounts : new File[0]) {
                    if (a.getName().endsWith("@" + name + ".json")) {
                        deleteTree(TargetStore.mailboxDir(TargetStore.readObject(a).getLongValue("mainAccountId")));
                        a.delete();
                    }
                }
                result.put("isSuccess", exists && f.delete());
            }
        } else {
            File dir = new File(SourceStore.root(), name);
            File moved = new File(SourceStore.root(), name + ".move");
            if ("rollbackToCoremail".equals(func) && !dir.isDirectory() && new File(moved, "domain.json").isFile()
                    && !moved.renameTo(dir)) {
                return fail(answer, "DOMAIN.EXIST");
            }
            File f = new File(dir, "domain.json");
            if (!f.isFile()) {
                return fail(answer, "DOMAIN.INVALID");
            }
            JSONObject domain = TargetStore.readObject(f);
            if ("rollbackToCoremail".equals(func)) {
                domain.put("mailSystem", "coremail");
                domain.put("rolledBack", System.currentTimeMillis());
            } else {
                for (String key : new String[] {"moveDomainId", "autoBackMoved", "mailSystem", "rolledBack"}) {
                    domain.remove(key);
                }
                for (String user : users(dir)) {
                    JSONObject u = SourceStore.user(user + "@" + name);
                    for (String key : new String[] {"locked", "moveStart", "moveEnd", "converted"}) {
                        u.remove(key);
                    }
                    SourceStore.saveUser(user + "@" + name, u);
                }
                result.put("isSuccess", true);
            }
            TargetStore.write(f, domain);
        }
        answer.put("code", "200");
        answer.put("result", result);
        return answer.toJSONString();
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        for (File c : children == null ? new File[0] : children) {
            deleteTree(c);
        }
        f.delete();
    }

    /** lockdomain.jsp: action disable locks the source domain, enable unlocks it. */
    private static String lockDomain(String name, String action) throws IOException {
        File f = new File(SourceStore.root(), String.valueOf(name).trim().toLowerCase() + "/domain.json");
        if (!f.isFile() || !("disable".equals(action) || "enable".equals(action))) {
            return "false";
        }
        JSONObject domain = TargetStore.readObject(f);
        if ("disable".equals(action)) {
            domain.put("locked", true);
        } else {
            domain.remove("locked");
        }
        TargetStore.write(f, domain);
        return "true";
    }

    /**
     * The move service's domain functions. createOnHmail makes the temporary target domain
     * <D>.move with an account for each source account; the others find the source domain by that
     * domain's id (domain.json "moveDomainId").
     */
    private static String domainMove(String func, Map<String, String> q, JSONObject answer) throws Exception {
        JSONObject result = new JSONObject();
        if ("createOnHmail".equals(func)) {
            String name = String.valueOf(q.get("domain")).toLowerCase();
            File dir = new File(SourceStore.root(), name);
            if (!new File(dir, "domain.json").isFile()) {
                return fail(answer, "DOMAIN.INVALID");
            }
            JSONObject domain = TargetStore.readObject(new File(dir, "domain.json"));
            if (domain.containsKey("expireTime") && domain.getLongValue("expireTime") < System.currentTimeMillis()) {
                return fail(answer, "DOMAIN.EXPED");
            }
            DomainServiceImpl domains = ServiceFactory.getDomainService();
            Domain moved = domains.getAvailableDomain(name + ".move", true);
            if (moved == null) {
                moved = domains.createDomainForMigrate(name + ".move");
            }
            domain.put("moveDomainId", moved.getId());
            TargetStore.write(new File(dir, "domain.json"), domain);
            for (String user : users(dir)) {
                if (TargetStore.account(user + "@" + moved.getName()) == null) {
                    TargetStore.createAccount(user + "@" + moved.getName());
                }
            }
            result.put("domain_id", moved.getId());
            result.put("newdomain", moved.getName());
        } else {
            File dir = domainById("moveDomainId", q.get("domain_id"));
            if (dir == null) {
                return fail(answer, "DOMAIN.INVALID");
            }
            JSONObject domain = TargetStore.readObject(new File(dir, "domain.json"));
            String name = dir.getName();
            if ("getAccountList".equals(func)) {
                JSONArray list = new JSONArray();
                for (String user : users(dir)) {
                    JSONObject account = new JSONObject();
                    account.put("account_name", user);
                    account.put("domain", name);
                    list.add(account);
                }
                result.put("domain", name);
                result.put("accountlist", list);
            } else if ("createMaillist".equals(func)) {
                // domain.json "mailLists": list name to its members' local parts
                JSONObject lists = domain.getJSONObject("mailLists");
                for (String list : lists == null ? new HashSet<String>() : lists.keySet()) {
                    if (TargetStore.account(list + "@" + name + ".move") == null) {
                        Set<String> members = new TreeSet<String>();
                        for (Object m : lists.getJSONArray(list)) {
                            members.add(m + "@" + name + ".move");
                        }
                        ((OrganizationServiceImpl) ServiceFactory.getOrganizationService()).createMailListForMigrate(0L,
                                1L, domain.getLong("moveDomainId"), list, new AccountAssistAttrSet(), members);
                    }
                }
            } else if ("checkChangeMailSystem".equals(func)) {
                // ready when every account has moved once and none is locked
                for (String user : users(dir)) {
                    JSONObject u = SourceStore.user(user + "@" + name);
                    if (!u.containsKey("moveEnd") || u.containsKey("locked")) {
                        return fail(answer, "ACCOUNT.NOTREADY");
                    }
                }
            } else if ("moveAutoBack".equals(func)) {
                domain.put("autoBackMoved", System.currentTimeMillis());
            } else if ("changeMailSystemToHmail".equals(func) || "changeMailSystemToCoremail".equals(func)) {
                domain.put("mailSystem", func.endsWith("Hmail") ? "hmail" : "coremail");
            } else if ("renameOnHmail".equals(func)) {
                // the temporary target domain and its accounts take the source domain's name
                if (ServiceFactory.getDomainService().getAvailableDomain(name, true) != null) {
                    return fail(answer, "DOMAIN.EXIST");
                }
                File from = new File(TargetStore.root(), "domains/" + name + ".move.json");
                JSONObject moved = TargetStore.readObject(from);
                moved.put("name", name);
                TargetStore.write(new File(TargetStore.root(), "domains/" + name + ".json"), moved);
                from.delete();
                File[] accounts = new File(TargetStore.root(), "accounts").listFiles();
                for (File f : accounts == null ? new File[0] : accounts) {
                    if (f.getName().endsWith("@" + name + ".move.json")) {
                        JSONObject account = TargetStore.readObject(f);
                        String address = account.getString("name");
                        account.put("name", address.substring(0, address.length() - ".move".length()));
                        TargetStore.write(TargetStore.accountFile(account.getString("name")), account);
                        f.delete();
                    }
                }
                result.put("domain", name);
            } else if ("renameOnCoremail".equals(func)) {
                // the source domain gives up its name: <D> becomes <D>.move
                File to = new File(SourceStore.root(), name + ".move");
                if (to.exists() || !dir.renameTo(to)) {
                    return fail(answer, "DOMAIN.EXIST");
                }
                dir = to;
                result.put("newdomain", to.getName());
            } else {
                return null;
            }
            TargetStore.write(new File(dir, "domain.json"), domain);
        }
        answer.put("code", "200");
        answer.put("result", result);
        return answer.toJSONString();
    }

    /** The local parts of the accounts of a source domain folder. */
    private static List<String> users(File domainDir) {
        List<String> users = new ArrayList<String>();
        File[] dirs = domainDir.listFiles();
        for (File d : dirs == null ? new File[0] : dirs) {
            if (new File(d, "user.json").isFile()) {
                users.add(d.getName());
            }
        }
        Collections.sort(users);
        return users;
    }


    private static String fail(JSONObject answer, String code) {
        answer.put("code", code);
        answer.put("msg", code);
        return answer.toJSONString();
    }

    /** The source store's domain folder whose domain.json has that id under key, or null. */
    private static File domainById(String key, String id) throws IOException {
        File[] dirs = SourceStore.root().listFiles();
        for (File d : dirs == null ? new File[0] : dirs) {
            File f = new File(d, "domain.json");
            if (f.isFile() && String.valueOf(id).equals(TargetStore.readObject(f).getString(key))) {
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
        File domainDir = domainById("domainId", q.get("domainId"));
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
        if (user == null && isMailList(uid)) {
            user = new JSONObject();
        } else if (user == null) {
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

    /** Whether the address is a mail list of its source domain (domain.json "mailLists"), which has no agents. */
    private static boolean isMailList(String address) throws IOException {
        int at = address == null ? -1 : address.indexOf('@');
        File f = new File(SourceStore.root(), (at < 0 ? "" : address.substring(at + 1).toLowerCase()) + "/domain.json");
        JSONObject lists = at < 0 || !f.isFile() ? null : TargetStore.readObject(f).getJSONObject("mailLists");
        return lists != null && lists.containsKey(address.substring(0, at));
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
