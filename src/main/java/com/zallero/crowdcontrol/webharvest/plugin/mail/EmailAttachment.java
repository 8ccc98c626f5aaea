/*
 * Captures one attachment part of a message: decoded file name, base content type, declared size
 * and its full content bytes, all filled in by makeFrom. The constructor is private, so makeFrom
 * is the only way to create one.
 */
package com.zallero.crowdcontrol.webharvest.plugin.mail;

import jakarta.mail.MessagingException;
import jakarta.mail.Part;

import java.io.IOException;

/**
 * Represents email attachment
 *
 */
public class EmailAttachment {

    private String fileName;
    private String contentType;
    /**
     * This is the part's declared size, which may be -1 and need not equal data.length.
     */
    private int size;

    private byte[] data;

    private EmailAttachment() {
    }

    public static EmailAttachment makeFrom(Part p) throws MessagingException, IOException {
        EmailAttachment att = new EmailAttachment();

        att.fileName = EmailUtils.getDecodedFileName(p);
        att.contentType = EmailUtils.getContentType(p);
        att.size = p.getSize();
        att.data = EmailUtils.getAttachmentBytes(p);

        return att;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContentType() {
        return contentType;
    }

    public int getSize() {
        return size;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * The bytes are decoded with the platform's default charset, not the part's declared charset.
     */
    public String getDataAsString() {
        return new String(data);
    }

    @Override
    public String toString() {
        // Only the length of data is printed, never the content bytes.
        return "EmailAttachment{" +
                "fileName='" + fileName + '\'' +
                ", contentType='" + contentType + '\'' +
                ", size=" + size +
                ", data(size)=" + (data != null ? data.length : null) +
                '}';
    }
}
