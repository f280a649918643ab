/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.tag;

import java.util.ArrayList;
import java.util.List;

/** A tag of an account, with the ids of the mails it marks. */
public class Tag {
    private Integer tagId;
    private String tagName;
    private Integer color;
    private boolean hide;
    private List<Long> mailIds = new ArrayList<Long>();

    public Integer getTagId() {
        return tagId;
    }

    public void setTagId(Integer tagId) {
        this.tagId = tagId;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public Integer getColor() {
        return color;
    }

    public void setColor(Integer color) {
        this.color = color;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public List<Long> getMailIds() {
        return mailIds;
    }

    public void setMailIds(List<Long> mailIds) {
        this.mailIds = mailIds;
    }
}
