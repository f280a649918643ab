/*
 * Stand-in for the source mail server's XML-over-HTTP API, served by stub.StubServer on the path
 * /coremail/s: /coremail/s?func=<function id>&sid=<session>&<more parameters>, the function's
 * parameters as an XML object in the request body (<object>, <array>, <string>, <int>, <long>,
 * <boolean>, each named by its "name" attribute). Each function is answered by stub.SourceApi from
 * the source store, and the result comes back as <result><code>S_OK or an error code</code> and
 * the result var as <object name="var">, <array name="var"> ... (dates as <date>yyyy-MM-dd
 * HH:mm:ss.SSS</date>, local time). user:login?uid=<address> (the password is not checked, as the
 * in-process API does not check it) opens a session: its sid in the var and a cookie
 * "Coremail=<value>" in Set-Cookie; every later call needs both the sid and that cookie, else it
 * answers FA_INVALID_SESSION. mbox:getMessageData&mid= answers the mail's .eml itself (404 with the
 * error code when it fails). mbox:listMessages takes filter.receivedDate as "yyyyMMdd:" (the mails
 * received from that day on).
 */
package stub;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import cn.coremail.wmsvr.ExecutionContext;

public final class SourceHttpApi implements HttpHandler {
    /** Open sessions: sid to the value of its cookie. */
    private static final Map<String, String> COOKIES = new ConcurrentHashMap<String, String>();

    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "text/xml; charset=UTF-8";
        byte[] body;
        try {
            MockHttpServletRequest request = new MockHttpServletRequest();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    request.setParameter(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            MockHttpServletResponse response = new MockHttpServletResponse();
            ExecutionContext ctx = new ExecutionContext(request, response);
            String func = request.getParameter("func");
            String sid = request.getParameter("sid");
            Object params = params(exchange.getRequestBody(), func);
            if ("user:login".equals(func)) {
                SourceApi.call(ctx, func, params, null);
                if (ctx.isResultOK()) {
                    String cookie = UUID.randomUUID().toString().replace("-", "");
                    COOKIES.put(((Map<?, ?>) ctx.getResultVar()).get("sid").toString(), cookie);
                    exchange.getResponseHeaders().add("Set-Cookie", "Coremail=" + cookie + "; Path=/; HttpOnly");
                }
            } else if (sid == null || !hasCookie(exchange.getRequestHeaders().get("Cookie"), COOKIES.get(sid))) {
                ctx.setResult("FA_INVALID_SESSION", null);
            } else {
                ctx.setSid(sid);
                SourceApi.call(ctx, func, params, null);
            }
            if ("mbox:getMessageData".equals(func) && ctx.isResultOK()) {
                body = response.getContentAsByteArray();
                type = "message/rfc822";
            } else {
                status = "mbox:getMessageData".equals(func) ? 404 : 200;
                StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><code>");
                sb.append(ctx.getResultCode()).append("</code>");
                write(sb, "var", ctx.getResultVar());
                body = sb.append("</result>").toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            body = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Whether one of the Cookie headers holds the pair Coremail=<cookie>. */
    private static boolean hasCookie(List<String> headers, String cookie) {
        for (String header : headers == null || cookie == null ? new ArrayList<String>() : headers) {
            for (String pair : header.split(";")) {
                if (pair.trim().equals("Coremail=" + cookie)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The parameters of the request body (an empty map without one). */
    private static Object params(InputStream in, String func) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0;) {
            bytes.write(b, 0, n);
        }
        if (bytes.size() == 0) {
            return new HashMap<String, Object>();
        }
        Object params = read(new SAXReader().read(new ByteArrayInputStream(bytes.toByteArray())).getRootElement());
        Map<?, ?> filter = params instanceof Map ? (Map<?, ?>) ((Map<?, ?>) params).get("filter") : null;
        if ("mbox:listMessages".equals(func) && filter != null && filter.get("receivedDate") instanceof String) {
            String start = ((String) filter.get("receivedDate")).split(":", -1)[0];
            @SuppressWarnings("unchecked")
            Map<String, Object> f = (Map<String, Object>) filter;
            f.put("receivedDate", start.length() == 8 ? new SimpleDateFormat("yyyyMMdd").parse(start) : null);
        }
        return params;
    }

    private static Object read(Element e) {
        String name = e.getName();
        if ("object".equals(name) || "array".equals(name)) {
            Map<String, Object> map = new HashMap<String, Object>();
            List<Object> list = new ArrayList<Object>();
            for (Object child : e.elements()) {
                Object value = read((Element) child);
                map.put(((Element) child).attributeValue("name"), value);
                list.add(value);
            }
            return "object".equals(name) ? map : list;
        }
        String text = e.getTextTrim();
        if ("int".equals(name)) {
            return Integer.valueOf(text);
        } else if ("long".equals(name)) {
            return Long.valueOf(text);
        } else if ("boolean".equals(name)) {
            return Boolean.valueOf(text);
        }
        return e.getText();
    }

    /** The value as an XML element named name (none for an array item; nothing for null). */
    private static void write(StringBuilder sb, String name, Object v) {
        String attr = name == null ? "" : " name=\"" + escape(name).replace("\"", "&quot;") + "\"";
        if (v instanceof Map) {
            sb.append("<object").append(attr).append('>');
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) v).entrySet()) {
                write(sb, String.valueOf(entry.getKey()), entry.getValue());
            }
            sb.append("</object>");
        } else if (v instanceof List) {
            sb.append("<array").append(attr).append('>');
            for (Object item : (List<?>) v) {
                write(sb, null, item);
            }
            sb.append("</array>");
        } else if (v != null) {
            String type = v instanceof Boolean ? "boolean" : v instanceof Long ? "long"
                    : v instanceof Integer || v instanceof Short || v instanceof Byte ? "int"
                    : v instanceof Date ? "date" : "string";
            String text = v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format((Date) v)
                    : escape(v.toString());
            sb.append('<').append(type).append(attr).append('>').append(text).append("</").append(type).append('>');
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
