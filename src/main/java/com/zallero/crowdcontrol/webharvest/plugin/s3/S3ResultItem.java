/*
 * Plain holder filled through setters: three strings and the future of one upload, each of them
 * null until its setter runs.
 */
package com.zallero.crowdcontrol.webharvest.plugin.s3;

import java.util.concurrent.CompletableFuture;

/**
 * One object that s3-put stored: its key, its URLs and its upload.
 */
public class S3ResultItem {

    private String filename;
    private String signedUrl;
    private String directUrl;
    /**
     * transient keeps the upload future out of Java serialization, so a copy that is read back has
     * it null.
     */
    private transient CompletableFuture<Boolean> asyncUpload;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getSignedUrl() {
        return signedUrl;
    }

    public void setSignedUrl(String signedUrl) {
        this.signedUrl = signedUrl;
    }

    public String getDirectUrl() {
        return directUrl;
    }

    public void setDirectUrl(String directUrl) {
        this.directUrl = directUrl;
    }

    public CompletableFuture<Boolean> getAsyncUpload() {
        return asyncUpload;
    }

    public void setAsyncUpload(CompletableFuture<Boolean> asyncUpload) {
        this.asyncUpload = asyncUpload;
    }
}
