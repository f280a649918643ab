/*
 * Stand-in support: the JSON files the data-layer stand-ins keep in a mailbox's folder of the
 * target store beside mailbox.json (agents.json, tags.json, ...; stub.TargetStore lists them).
 */
package stub;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.dao.DaoException;
import com.netease.hmail.dao.ErrorCode;

public final class MailboxFile {
    private MailboxFile() {
    }

    public static DaoException error(Object message) {
        return new DaoException(ErrorCode.BUSINESS_UNDEFINED_ERROR, String.valueOf(message));
    }

    private static File file(Long mailboxId, String name) throws DaoException {
        File dir = TargetStore.mailboxDir(mailboxId);
        if (!dir.isDirectory()) {
            throw error("no mailbox " + mailboxId);
        }
        return new File(dir, name);
    }

    /** The list in the mailbox's file, or an empty one when the file does not exist. */
    public static <T> List<T> list(Long mailboxId, String name, Class<T> type) throws DaoException {
        File f = file(mailboxId, name);
        try {
            return f.exists() ? JSON.parseArray(TargetStore.read(f), type) : new ArrayList<T>();
        } catch (IOException e) {
            throw error(e);
        }
    }

    /** The object in the mailbox's file, or an empty one when the file does not exist. */
    public static JSONObject object(Long mailboxId, String name) throws DaoException {
        try {
            return TargetStore.readObject(file(mailboxId, name));
        } catch (IOException e) {
            throw error(e);
        }
    }

    public static void write(Long mailboxId, String name, Object value) throws DaoException {
        try {
            TargetStore.write(file(mailboxId, name), value);
        } catch (IOException e) {
            throw error(e);
        }
    }

    public static long nextId(String kind) throws DaoException {
        try {
            return TargetStore.nextId(kind);
        } catch (IOException e) {
            throw error(e);
        }
    }
}
