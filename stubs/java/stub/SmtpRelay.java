/*
 * Stand-in for the SMTP relay that receives the migration's notice mails (utils.MailUtil): a
 * minimal SMTP server on 127.0.0.1 that files each message in the target store (stub.TargetStore)
 * as relay/<millis>-<n>.eml, with a first header line "X-Rcpt-To: <recipients, comma separated>"
 * and the rest as received. HELO, EHLO, MAIL, RCPT, RSET and NOOP answer 250, DATA 354 (then 250
 * after the line "."), QUIT 221, anything else 500. One connection at a time.
 * Start: bin/run stub.SmtpRelay [port] (default: setting smtp-port of conf/hmail_rpc.xml); the
 * stand-in server program (stub.StubServer) starts it too.
 */
package stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.netease.hmail.server.migrate.SysConfig;

public final class SmtpRelay {
    private static int count;

    private SmtpRelay() {
    }

    /** Listens on 127.0.0.1:port (0 takes a free one) with a daemon accept thread. */
    public static ServerSocket start(int port) throws IOException {
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        serve(server.accept());
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        }, "smtp-relay");
        t.setDaemon(true);
        t.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        SysConfig.init();
        int port = Integer.parseInt(args.length > 0 ? args[0] : SysConfig.getSetting("smtp-port", "10025"));
        start(port);
        System.out.println("SMTP relay on 127.0.0.1:" + port + ", target store " + TargetStore.root());
        Thread.currentThread().join();
    }

    private static void serve(Socket socket) {
        try {
            // ISO-8859-1 keeps the message's bytes as they came
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                    StandardCharsets.ISO_8859_1));
            OutputStream out = socket.getOutputStream();
            List<String> rcpts = new ArrayList<String>();
            reply(out, "220 127.0.0.1 stand-in SMTP relay");
            for (String line; (line = in.readLine()) != null;) {
                String cmd = line.trim().split(" ", 2)[0].toUpperCase();
                if ("RCPT".equals(cmd)) {
                    rcpts.add(line.substring(line.indexOf(':') + 1).trim().replace("<", "").replace(">", ""));
                    reply(out, "250 OK");
                } else if ("RSET".equals(cmd)) {
                    rcpts.clear();
                    reply(out, "250 OK");
                } else if (cmd.matches("HELO|EHLO|MAIL|NOOP")) {
                    reply(out, "250 OK");
                } else if ("DATA".equals(cmd)) {
                    reply(out, "354 End data with <CR><LF>.<CR><LF>");
                    StringBuilder mail = new StringBuilder("X-Rcpt-To: " + join(rcpts) + "\r\n");
                    for (String l; (l = in.readLine()) != null && !".".equals(l);) {
                        mail.append(l.startsWith(".") ? l.substring(1) : l).append("\r\n");
                    }
                    file(mail.toString());
                    rcpts.clear();
                    reply(out, "250 OK");
                } else if ("QUIT".equals(cmd)) {
                    reply(out, "221 Bye");
                    break;
                } else {
                    reply(out, "500 unknown command");
                }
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

    private static void reply(OutputStream out, String line) throws IOException {
        out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private static String join(List<String> rcpts) {
        StringBuilder s = new StringBuilder();
        for (String r : rcpts) {
            s.append(s.length() == 0 ? "" : ",").append(r);
        }
        return s.toString();
    }

    private static void file(String mail) throws IOException {
        File f = new File(TargetStore.root(), "relay/" + System.currentTimeMillis() + "-" + (++count) + ".eml");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), mail.getBytes(StandardCharsets.ISO_8859_1));
    }
}
