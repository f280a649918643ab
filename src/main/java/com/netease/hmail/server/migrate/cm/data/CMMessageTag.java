/*
 * Holds one message tag's id, name, color, counts and size, and flattens it into a positional list
 * for serialization. toList puts the name first, then a map holding only the color, then whichever
 * of message count, message size and thread count are non-null, in that order. main builds two
 * sample tags and prints their lists as JSON with fastjson.
 */
package com.netease.hmail.server.migrate.cm.data;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CMMessageTag {
    private Integer id = null;
    private String name = null;
    private Integer color = null;
    private Integer messageCount = null;
    private Integer threadCount = null;
    private Long messageSize = null;

    private Boolean show;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getColor() {
        return color;
    }

    public void setColor(Integer color) {
        this.color = color;
    }

    public Integer getMessageCount() {
        return messageCount;
    }

    public void setMessageCount(Integer messageCount) {
        this.messageCount = messageCount;
    }

    public Integer getThreadCount() {
        return threadCount;
    }

    public void setThreadCount(Integer threadCount) {
        this.threadCount = threadCount;
    }

    public Long getMessageSize() {
        return messageSize;
    }

    public void setMessageSize(Long messageSize) {
        this.messageSize = messageSize;
    }

    /**
     * Positions are not fixed: a null count is left out rather than stored as null, so later
     * values shift left. Example: name "one", color 12, messageCount 23, messageSize null,
     * threadCount 2 gives ["one", {color:12}, 23, 2]. id and show are not included.
     */
    public List<Object> toList(){
        List<Object> list = new ArrayList<Object>();
        list.add(name);

        // The map is added before it is filled, which works because the list holds a reference to
        // it; with color null the entry is an empty map.
        Map<String,Object> map = new HashMap<String,Object>();
        list.add(map);
        if( null != color ){
            map.put("color",color);
        }
        if( null != messageCount ){
            list.add(messageCount);
        }
        if( null != messageSize ){
            list.add(messageSize);
        }
        if( null != threadCount ){
            list.add(threadCount);
        }
        return list;
    }

    /**
     * With both tags fully set this prints
     * [["one",{"color":12},23,10243,2],["two",{"color":11},43,102243,3]].
     */
    public static void main(String[] args) {
        CMMessageTag tag1 = new CMMessageTag();
        tag1.setId(1);
        tag1.setColor(12);
        tag1.setName("one");
        tag1.setThreadCount(2);
        tag1.setMessageCount(23);
        tag1.setMessageSize(10243L);
        
        CMMessageTag tag2 = new CMMessageTag();
        tag2.setId(2);
        tag2.setColor(11);
        tag2.setName("two");
        tag2.setThreadCount(3);
        tag2.setMessageCount(43);
        tag2.setMessageSize(102243L);
        
        List<List<Object>> tags = new ArrayList<List<Object>>();
        tags.add(tag1.toList());
        tags.add(tag2.toList());
        
        System.out.println(JSON.toJSONString(tags));
    }

    public Boolean getShow() {
        return show;
    }

    public void setShow(Boolean show) {
        this.show = show;
    }
}
