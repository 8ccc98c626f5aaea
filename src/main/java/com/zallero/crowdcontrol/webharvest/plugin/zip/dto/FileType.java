/*
 * The two kinds of FileEntity; isDirectory tests for DIRECTORY.
 */
package com.zallero.crowdcontrol.webharvest.plugin.zip.dto;

public enum FileType {
    FILE,
    DIRECTORY
}
