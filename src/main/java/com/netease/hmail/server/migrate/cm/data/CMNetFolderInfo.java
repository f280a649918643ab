/*
 * Represents a network folder and its subfolder tree built from an API result map.
 * readFromApiResult copies the scalar keys, keeps only the global password from the acl map and
 * only the file count and size from the stats map, then builds a child object for each entry of
 * children by calling itself on it, so the whole tree is read in one call. Each child gets its
 * parent id set after its own read.
 */
package com.netease.hmail.server.migrate.cm.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CMNetFolderInfo {
    private Integer id;
    private String name;
    private String memo;
    private String mode;
    /**
     * acl and stats start as empty maps that readFromApiResult only adds to; stats has no setter,
     * and getAcl and getStats return these maps themselves.
     */
    private Map acl = new HashMap();
    private String accessibility;
    /**
     * getChildren returns this list itself, so adding to it changes the tree.
     */
    private List<CMNetFolderInfo> children = new ArrayList();
    private Map stats = new HashMap();

    private String cover;

    private Integer parent;
    private String parentName;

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

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public Map getAcl() {
        return acl;
    }

    public void setAcl(Map acl) {
        // A null argument is ignored and the existing map kept, so acl never becomes null.
        if( null != acl ){
            this.acl = acl;
        }
    }

    public String getAccessibility() {
        return accessibility;
    }

    public void setAccessibility(String accessibility) {
        this.accessibility = accessibility;
    }

    public List<CMNetFolderInfo> getChildren() {
        return children;
    }

    public Map getStats() {
        return stats;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public Integer getParent() {
        return parent;
    }

    public void setParent(Integer parent) {
        this.parent = parent;
    }

    /**
     * Precondition: result is a Map whose id is an Integer and whose text keys hold Strings, or
     * ClassCastException stops the read partway. Reading twice into one object appends the
     * children again and merges into acl and stats.
     */
    public void readFromApiResult(Object result) throws Exception {

        Map map = (Map)result;
        this.id = (Integer) map.get("id");
        this.name = (String) map.get("name");
        this.memo = (String) map.get("memeo");
        this.mode = (String) map.get("mode");

        Map aclMap = (Map) map.get("acl");

        String tempStr = null;
        if(aclMap != null) {
            // Only the password inside acl.global is copied; other acl entries and other global
            // keys are dropped, and a missing level at any depth leaves acl as it was.
            Map tempMap = (Map) aclMap.get("global");
            if( null != tempMap ){
                tempStr = (String)tempMap.get("password");

                if( null != tempStr ){
                    acl.put("password",tempStr);
                }
            }
        }

        Map statsMap = (Map)map.get("stats");
        if( statsMap != null ){

            // containsKey copies a key even when its value is null, while an absent key leaves
            // stats without that entry.
            if( statsMap.containsKey("fileCount")){
                this.stats.put("fileCount",statsMap.get("fileCount"));
            }

            if( statsMap.containsKey("fileSize")){
                this.stats.put("fileSize", statsMap.get("fileSize"));
            }

        }

        this.accessibility = (String) map.get("accessibility");

        List<Map> subFolders = (List)map.get("children");
        // Recursion goes as deep as the tree; each child is read fully before the next sibling,
        // and setParent runs after the child's own read, so the child's parent is this folder's
        // id, null if the map had no id.
        if( null != subFolders && subFolders.size() > 0 ){

            CMNetFolderInfo folderInfo = null;
            for( Map iMap : subFolders ){
                folderInfo = new CMNetFolderInfo();
                folderInfo.readFromApiResult(iMap);
                this.children.add(folderInfo);
                folderInfo.setParent(this.id);
            }
        }

        // cover is read last, after all children, so an exception in any child's read propagates
        // and leaves cover unset.
        cover = (String) map.get("cover");
    }
}
