/*
 * Stand-in support: the source mail server's socket API (tebie.applib.api), a listener on
 * 127.0.0.1 answering the line protocol of tebie.applib.api.APIContext from the source store
 * (stub.SourceStore, user.json "attrs"). Attribute values travel URL-encoded in GBK, as
 * utils.ApiUtil decodes them. Commands:
 *   getAttrs     <names, separated by ",">  answers "name=value&..." of those the account has
 *   getAttrsEx   <names, separated by ",">  the same for every name asked (empty values for those it lacks)
 *   changeAttrs  <name=value&...>           sets them in the store
 * An account the store does not hold answers 19 (user not found).
 */
package stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSONObject;

public final class SourceSocketApi {
    private SourceSocketApi() {
    }

    /** Listens on 127.0.0.1:port (0 takes a free one) with a daemon accept thread. */
    public static ServerSocket start(int port) throws IOException {
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        final Socket socket = server.accept();
                        daemon(new Runnable() {
                            public void run() {
                                serve(socket);
                            }
                        });
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        });
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]));
        System.out.println("source socket API on 127.0.0.1:" + args[0]);
        Thread.currentThread().join();
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "source-socket-api");
        t.setDaemon(true);
        t.start();
    }

    private static void serve(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                    StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            for (String line; (line = in.readLine()) != null;) {
                out.write((answer(line.split("\t", 3)) + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }

    private static synchronized String answer(String[] req) {
        try {
            JSONObject user = req.length < 3 ? null : SourceStore.user(req[1]);
            if (user == null) {
                return "19\t\tuser not found";
            }
            JSONObject attrs = user.getJSONObject("attrs");
            if (attrs == null) {
                attrs = new JSONObject();
                user.put("attrs", attrs);
            }
            if ("getAttrs".equals(req[0]) || "getAttrsEx".equals(req[0])) {
                StringBuilder result = new StringBuilder();
                for (String name : req[2].split(",")) {
                    if (attrs.containsKey(name.trim()) || "getAttrsEx".equals(req[0])) {
                        String value = attrs.containsKey(name.trim()) ? attrs.getString(name.trim()) : "";
                        result.append(result.length() == 0 ? "" : "&").append(name.trim()).append('=')
                                .append(URLEncoder.encode(value, "GBK"));
                    }
                }
                return "0\t" + result + "\t";
            }
            if ("changeAttrs".equals(req[0])) {
                for (String pair : req[2].split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        attrs.put(pair.substring(0, eq).trim(), URLDecoder.decode(pair.substring(eq + 1), "GBK"));
                    }
                }
                SourceStore.saveUser(req[1], user);
                return "0\t\t";
            }
            return "1\t\tunknown command " + req[0];
        } catch (Exception e) {
            return "1\t\t" + e.toString().replace('\t', ' ').replace('\n', ' ');
        }
    }
}
