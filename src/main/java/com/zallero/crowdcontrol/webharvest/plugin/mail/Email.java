/*
 * Holds one mail message's data, read once by makeFrom: sender text, subject, clear-text body,
 * size, priority and attachment list. Each field is derived through EmailUtils or EmailPriority.
 * The class has no setters, so its fields change only inside makeFrom.
 */
package com.zallero.crowdcontrol.webharvest.plugin.mail;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;

import java.io.IOException;
import java.util.List;

/**
 * Represents email message
 *
 */
public class Email {

    private String from;
    private String subject;
    private String body;
    private EmailPriority priority;
    private int size;
    private List<EmailAttachment> attachments;

    /**
     * The body is null when the message is not a MimeMessage or has no text part. The attachments
     * list is null when the content is a plain string or is not multipart.
     */
    public static Email makeFrom(Message msg) throws MessagingException, IOException {
        Email email = new Email();
        email.from = EmailUtils.getFrom(msg);
        email.subject = msg.getSubject();
        email.body = EmailUtils.exactClearText(msg);
        // Message.getSize returns -1 when the size cannot be determined.
        email.size = msg.getSize();
        email.priority = EmailPriority.read(msg);
        email.attachments = EmailUtils.getAttachments(msg);

        return email;
    }

    public String getFrom() {
        return from;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public int getSize() {
        return size;
    }

    public List<EmailAttachment> getAttachments() {
        return attachments;
    }

    public EmailPriority getPriority() {
        return priority;
    }

    @Override
    public String toString() {
        // The body is trimmed, and if it is longer than 10 characters it is cut and "..." is
        // added. For example, "  Hello wonderful world " becomes "Hello wond...". A null body
        // prints as null.
        String shortBody = this.body;
        if (shortBody != null) {
            shortBody = shortBody.trim();
            final int maxLength = 10;
            if (shortBody.length() > maxLength) {
                shortBody = shortBody.substring(0, maxLength).trim() + "...";
            }
        }
        return "Email{" +
                "from='" + from + '\'' +
                ", subject='" + subject + '\'' +
                ", body='" + shortBody + '\'' +
                ", priority=" + priority +
                ", size=" + size +
                ", attachments=" + attachments +
                '}';
    }


}
