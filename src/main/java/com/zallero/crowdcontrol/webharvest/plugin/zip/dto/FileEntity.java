/*
 * One node of a tree of unzipped entries. Type and name are fixed at construction, the MIME type
 * and content are set afterwards, and children are appended one at a time. isDirectory is true
 * only for FileType.DIRECTORY.
 */
package com.zallero.crowdcontrol.webharvest.plugin.zip.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * A file or directory of an unzipped archive; a file has content and a MIME type, a directory
 * children.
 */
public class FileEntity {

    private final FileType type;
    private final String name;
    private String mimeType;
    private byte[] content;
    private final List<FileEntity> children = new ArrayList<>();

    public FileEntity(FileType type, String name) {
        this.type = type;
        this.name = name;
    }

    public boolean isDirectory() {
        return type == FileType.DIRECTORY;
    }

    public String getName() {
        return name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    /**
     * Returns the list itself, not a copy, so changes made through it change this node's children.
     */
    public List<FileEntity> getChildren() {
        return children;
    }

    public void addChild(FileEntity child) {
        children.add(child);
    }
}
