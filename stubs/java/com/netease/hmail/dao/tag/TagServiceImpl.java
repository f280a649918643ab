/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.tag;

import java.util.List;

import com.netease.hmail.dao.DaoException;

import stub.MailboxFile;
import stub.TargetStore;

/** An account's tags, with the mails each marks, in tags.json of its mailbox folder. */
public class TagServiceImpl {
    private static final String FILE = "tags.json";

    public List<Tag> getTagList(Long accountId) throws DaoException {
        return MailboxFile.list(accountId, FILE, Tag.class);
    }

    /** A tag name is used once per account. */
    public Tag createTag(Long accountId, String name, TagAssistAttrSet attr) throws DaoException {
        synchronized (TargetStore.class) {
            List<Tag> tags = getTagList(accountId);
            for (Tag t : tags) {
                if (t.getTagName().equals(name)) {
                    throw MailboxFile.error("tag exists: " + name);
                }
            }
            Tag tag = new Tag();
            tag.setTagId((int) MailboxFile.nextId("tag"));
            tag.setTagName(name);
            tag.setColor(attr.getColor());
            tag.setHide(attr.isHide());
            tags.add(tag);
            MailboxFile.write(accountId, FILE, tags);
            return tag;
        }
    }

    public void removeTag(Long accountId, Integer tagId) throws DaoException {
        synchronized (TargetStore.class) {
            List<Tag> tags = getTagList(accountId);
            tags.remove(find(tags, tagId));
            MailboxFile.write(accountId, FILE, tags);
        }
    }

    /** Marks a stored mail with the tag (once); the mail's size is not kept. */
    public void markMail(Long accountId, Long mailId, long mailSize, Integer tagId) throws DaoException {
        synchronized (TargetStore.class) {
            if (!TargetStore.mailFile(accountId, mailId, ".json").exists()) {
                throw MailboxFile.error("no mail " + mailId);
            }
            List<Tag> tags = getTagList(accountId);
            Tag tag = find(tags, tagId);
            if (!tag.getMailIds().contains(mailId)) {
                tag.getMailIds().add(mailId);
            }
            MailboxFile.write(accountId, FILE, tags);
        }
    }

    private static Tag find(List<Tag> tags, Integer tagId) throws DaoException {
        for (Tag t : tags) {
            if (t.getTagId().equals(tagId)) {
                return t;
            }
        }
        throw MailboxFile.error("no tag " + tagId);
    }
}
