/*
 * Stand-in for the source mail server's socket API result and client factory (its library cannot
 * be had here). Line protocol with stub.SourceSocketApi, UTF-8, fields separated by tabs:
 *   request  <command>\t<user@domain>\t<argument>
 *   answer   <retCode>\t<result>\t<errorInfo>     (0 is success; an empty field reads as null)
 */
package tebie.applib.api;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class APIContext {
    private final int retCode;
    private final String result;
    private final String errorInfo;

    private APIContext(int retCode, String result, String errorInfo) {
        this.retCode = retCode;
        this.result = result;
        this.errorInfo = errorInfo;
    }

    public int getRetCode() {
        return retCode;
    }

    public String getResult() {
        return result;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    /** A client that talks over the given, connected socket. */
    public static IClient getClient(final Socket socket) throws IOException {
        final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                StandardCharsets.UTF_8));
        final OutputStream out = socket.getOutputStream();
        return new IClient() {
            public APIContext getAttrs(String userAtDomain, String attrNames) throws IOException {
                return call("getAttrs", userAtDomain, attrNames);
            }

            public APIContext getAttrsEx(String userAtDomain, String attrNames) throws IOException {
                return call("getAttrsEx", userAtDomain, attrNames);
            }

            public APIContext changeAttrs(String userAtDomain, String attrs) throws IOException {
                return call("changeAttrs", userAtDomain, attrs);
            }

            public void close() throws IOException {
                socket.close();
            }

            private APIContext call(String command, String user, String arg) throws IOException {
                out.write((command + "\t" + user + "\t" + arg + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                String line = in.readLine();
                if (line == null) {
                    throw new EOFException("connection closed by " + socket.getRemoteSocketAddress());
                }
                String[] f = line.split("\t", -1);
                return new APIContext(Integer.parseInt(f[0]), f[1].isEmpty() ? null : f[1],
                        f[2].isEmpty() ? null : f[2]);
            }
        };
    }
}
