package com.zallero.crowdcontrol.webharvest.plugin.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class EmailTest {

    private static final Session SESSION = Session.getInstance(new Properties());

    /** Writes the message out and reads it back, as a mail store hands it over. */
    private static Email read(MimeMessage message) throws Exception {
        message.saveChanges();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);
        return Email.makeFrom(new MimeMessage(SESSION, new ByteArrayInputStream(out.toByteArray())));
    }

    private static MimeBodyPart part(String content, String type) throws Exception {
        MimeBodyPart part = new MimeBodyPart();
        part.setContent(content, type);
        return part;
    }

    @Test
    void plainTextMessageWithEncodedSenderAndPriority() throws Exception {
        MimeMessage message = new MimeMessage(SESSION);
        message.setFrom(new InternetAddress("jo@example.org", "Jöhn Dœ", "UTF-8"));
        message.setSubject("Greeting");
        message.setText("Hello wonderful world");
        message.setHeader("X-Priority", " 1 (Highest)");
        Email email = read(message);
        assertEquals("Jöhn Dœ <jo@example.org>", email.getFrom());
        assertEquals("Greeting", email.getSubject());
        assertEquals("Hello wonderful world", email.getBody());
        assertEquals(EmailPriority.HIGH, email.getPriority());
        assertNull(email.getAttachments());
        assertTrue(email.getSize() > 0);
    }

    @Test
    void htmlOnlyBodyBecomesTextAndAnUnknownPriorityFallsThrough() throws Exception {
        MimeMessage message = new MimeMessage(SESSION);
        message.setContent(new MimeMultipart("alternative", part("<p>Hello</p><p>big<br>world &amp; Fish &lt;fresh&gt;</p>", "text/html; charset=UTF-8")));
        message.setHeader("X-Priority", "7");
        message.setHeader("Importance", "Low");
        Email email = read(message);
        assertEquals("\n\nHello\n\nbig\nworld & Fish <fresh>", email.getBody());
        assertEquals(EmailPriority.LOW, email.getPriority());
        assertEquals(0, email.getAttachments().size());
    }

    @Test
    void nestedMultipartPrefersPlainTextAndCollectsAttachments() throws Exception {
        MimeBodyPart file = part("résumé text", "text/plain; charset=UTF-8");
        file.setDisposition(Part.ATTACHMENT);
        file.setFileName(MimeUtility.encodeText("résumé.txt", "UTF-8", "Q"));
        MimeBodyPart inline = part("<i>logo</i>", "text/html");
        inline.setDisposition(Part.INLINE);
        inline.setFileName("logo.html");
        MimeMessage message = new MimeMessage(SESSION);
        message.setContent(new MimeMultipart(new MimeBodyPart[] {multipart(), file, inline}));
        Email email = read(message);
        assertEquals("plain body", email.getBody());
        assertEquals(EmailPriority.NORMAL, email.getPriority());
        assertEquals(2, email.getAttachments().size());
        EmailAttachment attachment = email.getAttachments().get(0);
        assertEquals("résumé.txt", attachment.getFileName());
        assertEquals("text/plain", attachment.getContentType());
        assertEquals("résumé text", new String(attachment.getData(), "UTF-8"));
        assertEquals("logo.html", email.getAttachments().get(1).getFileName());
    }

    private static MimeBodyPart multipart() throws Exception {
        MimeBodyPart alternative = new MimeBodyPart();
        alternative.setContent(new MimeMultipart("alternative", part("<b>html body</b>", "text/html"), part("plain body", "text/plain")));
        return alternative;
    }
}
