/*
 * Stand-in support: the source mail server's accounts on disk, which the source API stand-ins
 * (cn.coremail.wmsvr.ExecutionContext through stub.SourceApi) read and write. Folder: system
 * property stub.source, default var/source. Layout:
 *   <domain>/domain.json              the domain: {"domainId": .., "orgId": ..}
 *   <domain>/<user>/user.json         the account: status, attrs, options, folders
 *                                     [{"id", "name", "parentId", "system"}], rules, signatures,
 *                                     contacts, groups, tags, popAccounts, deliveryHistory, scheduled;
 *                                     for the move service (stub.StubServer) expireTime (ms), services
 *                                     (names of sms, yixin, pushmail), locked, moveStart, moveEnd,
 *                                     converted, and for the log search deleteLog [{"mid", "ip",
 *                                     "precode", "time", "restored"}] (precode an integer, times in ms)
 *                                     popAccounts [{"id", "type" (pop3 or imap), "username", "server",
 *                                     "port", "fid", "name", "leaveOnServer", "useSSL", "limitDays",
 *                                     "ignoreAntispam", "authenticated", "delegatedSend",
 *                                     "encodedPassword" (as the server keeps it; stubs/bin/getagentpwd.sh
 *                                     gives it), "uidls" (pop3: the fetched uids; imap: folder to
 *                                     last uid; stubs/bin/getuidl.sh gives them)}], recoverStatus
 *                                     (the mail app's removed-mail recovery), scheduled [{"mid", ..}]
 *                                     (cancelled ones are dropped)
 *   <domain>/<user>/mails/<mid>.eml   a mail, and <mid>.json its folder ("fid"), flags and dates
 */
package stub;

import java.io.File;
import java.io.IOException;

import com.alibaba.fastjson.JSONObject;

public final class SourceStore {
    private SourceStore() {
    }

    public static File root() {
        return new File(System.getProperty("stub.source", "var/source"));
    }

    /** The folder of an account "user@domain", or null when the address has no domain. */
    public static File userDir(String address) {
        int at = address.indexOf('@');
        return at <= 0 ? null : new File(root(), address.substring(at + 1).toLowerCase() + "/"
                + address.substring(0, at).toLowerCase());
    }

    /** The account's user.json, or null when the source store has no such account. */
    public static JSONObject user(String address) throws IOException {
        File dir = userDir(address);
        return dir == null || !new File(dir, "user.json").exists() ? null : TargetStore.readObject(new File(dir,
                "user.json"));
    }

    public static void saveUser(String address, JSONObject user) throws IOException {
        TargetStore.write(new File(userDir(address), "user.json"), user);
    }
}
