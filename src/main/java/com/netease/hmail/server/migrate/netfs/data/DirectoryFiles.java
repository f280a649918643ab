package com.netease.hmail.server.migrate.netfs.data;

import java.util.List;

/**
 * One page of a directory's content (getDirFilesPaged): its files and its subdirectories.
 */
public class DirectoryFiles {
    private List<FileInfo> files;
    private List<DirectoryStructure> subdirs;

    public List<FileInfo> getFiles() {
        return files;
    }

    public void setFiles(List<FileInfo> files) {
        this.files = files;
    }

    public List<DirectoryStructure> getSubdirs() {
        return subdirs;
    }

    public void setSubdirs(List<DirectoryStructure> subdirs) {
        this.subdirs = subdirs;
    }
}
