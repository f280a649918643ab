/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.netease.hmail.dao.mailbox.accessory.MailDeliveryStatus;

import stub.MailboxFile;
import stub.TargetStore;

/** The delivery statuses of a mailbox's sent mails, in deliverystatus.json of its folder. */
public class MailDeliveryStatusService {
    private static final String FILE = "deliverystatus.json";

    private static List<MailDeliveryStatus> read(Long mailboxId) throws DaoException {
        return MailboxFile.list(mailboxId, FILE, MailDeliveryStatus.class);
    }

    /** Stores the status under a new delivery id (set on it); forMigrate is kept for the callers. */
    public MailDeliveryStatus createDeliveryStatus(MailDeliveryStatus status, boolean forMigrate) throws DaoException {
        synchronized (TargetStore.class) {
            List<MailDeliveryStatus> list = read(status.getMailboxId());
            status.setDeliveryId(MailboxFile.nextId("delivery"));
            list.add(status);
            MailboxFile.write(status.getMailboxId(), FILE, list);
            return status;
        }
    }

    /**
     * The mailbox's statuses; each non-null filter narrows them: the mail, the status code, and
     * the status change time from (inclusive) and to (exclusive), in ms.
     */
    public List<MailDeliveryStatus> getAllDeliveryStatus(Long mailId, Long mailboxId, Short status, Long from,
            Long to) throws DaoException {
        List<MailDeliveryStatus> result = new ArrayList<MailDeliveryStatus>();
        for (MailDeliveryStatus s : read(mailboxId)) {
            if ((mailId == null || mailId.equals(s.getMailId())) && (status == null || status == s.getStatus())
                    && (from == null || s.getStatusModTime() >= from) && (to == null || s.getStatusModTime() < to)) {
                result.add(s);
            }
        }
        return result;
    }

    public void destoryDeliveryStatus(Long deliveryId, Long mailboxId) throws DaoException {
        synchronized (TargetStore.class) {
            List<MailDeliveryStatus> list = read(mailboxId);
            for (Iterator<MailDeliveryStatus> it = list.iterator(); it.hasNext();) {
                if (it.next().getDeliveryId().equals(deliveryId)) {
                    it.remove();
                    MailboxFile.write(mailboxId, FILE, list);
                    return;
                }
            }
            throw MailboxFile.error("no delivery status " + deliveryId);
        }
    }
}
