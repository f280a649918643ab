/*
 * Stand-in for the target mail server's MIME parser (its library cannot be had here); the parsing
 * itself is handed on to javax.mail. Only the members the migration code calls.
 */
package com.netease.hmail.common.parser;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What the splitter found in a message: send date, size, subject, sender and attachment names. */
public class MessageDescriptor {
    /** Set by the Date header parser, or from the Date header when none is registered. */
    protected Date sendDate;
    private long size;
    private String subject;
    private String from;
    private List<String> attachedbodyList = new ArrayList<String>();
    private boolean dotLineExist;
    private final Map<String, IMimeHeaderParser> interestedHeaders = new LinkedHashMap<String, IMimeHeaderParser>();

    /** The parser gets the header of that name when the message is split. */
    public void putInterestedHeader(String name, IMimeHeaderParser parser) {
        interestedHeaders.put(name, parser);
    }

    Map<String, IMimeHeaderParser> getInterestedHeaders() {
        return interestedHeaders;
    }

    public Date getSendDate() {
        return sendDate;
    }

    public void setSendDate(Date sendDate) {
        this.sendDate = sendDate;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    /** The file names of the attached bodies. */
    public List<String> getAttachedbodyList() {
        return attachedbodyList;
    }

    public void setAttachedbodyList(List<String> attachedbodyList) {
        this.attachedbodyList = attachedbodyList;
    }

    public boolean isDotLineExist() {
        return dotLineExist;
    }

    public void setDotLineExist(boolean dotLineExist) {
        this.dotLineExist = dotLineExist;
    }
}
