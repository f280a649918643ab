/*
 * Stand-in support: the source mail server's accounts on disk, which the source API stand-ins
 * (cn.coremail.wmsvr.ExecutionContext through stub.SourceApi) read and write. Folder: system
 * property stub.source, default var/source. Layout:
 *   <domain>/domain.json              the domain: {"domainId": .., "orgId": ..}; for the move service
 *                                     (stub.StubServer) mailLists {name: [members' local parts]},
 *                                     moveDomainId, mailSystem, locked, rolledBack
 *   <domain>/<user>/user.json         the account: status, attrs, options, folders
 *                                     [{"id", "name", "parentId", "system"}], rules, signatures,
 *                                     contacts, groups, tags, popAccounts, deliveryHistory, scheduled;
 *                                     for the move service (stub.StubServer) expireTime (ms), services
 *                                     (names of sms, yixin, pushmail), locked, moveStart, moveEnd,
 *                                     converted, and for the log search deleteLog [{"mid", "ip",
 *                                     "precode", "time", "restored"}] (precode an integer, times in ms);
 *                                     for the conversion path groups [{"id", "name"}], contacts [{"id",
 *                                     "groups": [group ids], and the vCard keys "FN", "EMAIL;PREF",
 *                                     "BDAY", ...}], tags [{"name", "color", "show": 1|0}],
 *                                     deliveryHistory [{"tid", "msgid", "subj", "to", "modtime" (ms),
 *                                     "result", "cnt", "msgType"}], scheduled [{"id", "scheduledDate"
 *                                     (ms)}] (mbox:cancelScheduledMessages drops them), recoverStatus
 *                                     (removed mails can be recovered: the getBindInfo page),
 *                                     popAccounts [{"id", "type" (pop3 or imap), "username", "server",
 *                                     "port", "fid", "name", "leaveOnServer", "useSSL", "limitDays",
 *                                     "ignoreAntispam", "authenticated", "delegatedSend",
 *                                     "encodedPassword" (as the server keeps it; stubs/bin/getagentpwd.sh
 *                                     gives it), "uidls" (pop3: the fetched uids; imap: folder to
 *                                     last uid; stubs/bin/getuidl.sh gives them)}]
 *   <domain>/<user>/mails/<mid>.eml   a mail, and <mid>.json its folder ("fid"), flags, dates ("...Date"
 *                                     in ms), "tag" [names], "label0", "priority", "backgroundColor",
 *                                     "deleted": true for a mail removed at the source (listed only
 *                                     by mbox:listDeletedMessages), and "showOneRcpt" for a draft
 *                                     (mbox:restoreDraft)
 *   <domain>/<user>/netfiles/<id>.dat a net-disk file (id a number), and <id>.json its folder
 *                                     ("fid", 0 the root), "name" and "creationDate" (ms);
 *                                     user.json "netFolders" the folders [{"id", "name", "parentId"}]
 *   <domain>.move/<user>/             the account after its domain moved (the account tools log in
 *                                     to <address>.move)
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
