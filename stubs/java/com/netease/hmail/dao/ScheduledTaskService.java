/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao;

import java.util.List;

import com.netease.hmail.dao.mailbox.ScheduledTask;

import stub.MailboxFile;
import stub.TargetStore;

/** A mailbox's scheduled sending tasks, in scheduled.json of its folder. */
public class ScheduledTaskService {
    private static final String FILE = "scheduled.json";

    public List<ScheduledTask> getScheduledTasksByMailbox(Long mailboxId) throws DaoException {
        return MailboxFile.list(mailboxId, FILE, ScheduledTask.class);
    }

    /** The mail's task, or null. */
    public ScheduledTask getScheduledTasksByMail(Long mailId, Long mailboxId) throws DaoException {
        for (ScheduledTask t : getScheduledTasksByMailbox(mailboxId)) {
            if (t.getMailId().equals(mailId)) {
                return t;
            }
        }
        return null;
    }

    /** Sends the stored mail at time (ms); parameter is the task's JSON text. */
    public ScheduledTask createScheduledMailTask(Long mailId, Long mailboxId, long time, String parameter)
            throws DaoException {
        synchronized (TargetStore.class) {
            if (!TargetStore.mailFile(mailboxId, mailId, ".json").exists()) {
                throw MailboxFile.error("no mail " + mailId);
            }
            List<ScheduledTask> list = getScheduledTasksByMailbox(mailboxId);
            ScheduledTask task = new ScheduledTask();
            task.setTaskId(MailboxFile.nextId("task"));
            task.setMailboxId(mailboxId);
            task.setMailId(mailId);
            task.setScheduledTime(time);
            task.setParameter(parameter);
            list.add(task);
            MailboxFile.write(mailboxId, FILE, list);
            return task;
        }
    }

    public void destroyScheduledTask(Long taskId, Long mailboxId) throws DaoException {
        synchronized (TargetStore.class) {
            List<ScheduledTask> list = getScheduledTasksByMailbox(mailboxId);
            for (ScheduledTask t : list) {
                if (t.getTaskId().equals(taskId)) {
                    list.remove(t);
                    MailboxFile.write(mailboxId, FILE, list);
                    return;
                }
            }
            throw MailboxFile.error("no scheduled task " + taskId);
        }
    }
}
