/*
 * Static helpers behind Email and EmailAttachment. They extract a readable body, collect
 * attachment parts recursively, read part bytes, decode file names and senders, and close folders
 * and stores while ignoring errors. Body extraction prefers text/plain, then text/html converted
 * to text, then nested multiparts. A part counts as an attachment when its disposition is
 * attachment or it has a non-blank file name. The same test keeps attachments out of the body
 * search.
 */
package com.zallero.crowdcontrol.webharvest.plugin.mail;

import jakarta.mail.Address;
import jakarta.mail.BodyPart;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Store;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;
import org.jsoup.safety.Safelist;

/**
 * Support email class for web-harvest crowd control mail plugin
 *
 */
public class EmailUtils {

    @SuppressWarnings({"ConstantConditions"})
    public static String exactClearText(Message message) throws IOException, MessagingException {
        if (message instanceof MimeMessage) {
            Object content = message.getContent();
            if (content instanceof Multipart) {
                return exactClearText((Multipart) content);
            } else if (content instanceof String) {
                return (String) content;
            }
        }
        return null;
    }

    @SuppressWarnings({"ConstantConditions"})
    public static String exactClearText(Multipart content) throws IOException, MessagingException {
        int count = content.getCount();

        // search first by text/plain
        for (int i = 0; i < count; i++) {
            BodyPart part = content.getBodyPart(i);
            if (!isAttachment(part) && part.isMimeType("text/plain")) {
                Object c = part.getContent();
                if (c instanceof String) {
                    return (String) c;
                }
            }
        }
        // search second by html
        for (int i = 0; i < count; i++) {
            BodyPart part = content.getBodyPart(i);
            if (!isAttachment(part) && part.isMimeType("text/html")) {
                Object c = part.getContent();
                if (c instanceof String) {
                    String html = (String) c;
                    return htmlToText(html);
                }
            }
        }
        // else search for multipart
        for (int i = 0; i < count; i++) {
            BodyPart part = content.getBodyPart(i);
            if (!isAttachment(part)) {
                Object c = part.getContent();
                if (c instanceof Multipart) {
                    String result = exactClearText((Multipart) c);
                    if (result != null) {
                        return result;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Line breaks are kept by adding a literal backslash-n marker at each br and a double marker
     * before each p. After serialization, replaceAll turns each marker into a real newline
     * character. A null input returns null.
     */
    public static String htmlToText(String html) {
        if (html == null) {
            return null;
        }

        Document document = Jsoup.parse(html);
        document.outputSettings(new Document.OutputSettings().prettyPrint(false));
        document.select("br").append("\\n");
        document.select("p").prepend("\\n\\n");
        String s = document.html().replaceAll("\\\\n", "\n");
        // The none safelist removes every tag, but its result is still HTML, so the character
        // entities are unescaped to give the text; prettyPrint is off so the inserted newlines are kept.
        return Parser.unescapeEntities(Jsoup.clean(s, "", Safelist.none(), new Document.OutputSettings().prettyPrint(false)), false);
    }

    /**
     * The result is null, not an empty list, for string or other non-multipart content. For
     * multipart content, every top-level part is searched with the Part overload and the results
     * are merged in part order.
     */
    public static List<EmailAttachment> getAttachments(Message message) throws IOException, MessagingException {
        Object content = message.getContent();
        if (content instanceof String) {
            return null;
        }

        if (content instanceof Multipart) {
            Multipart multipart = (Multipart) content;
            List<EmailAttachment> result = new ArrayList<>();
            for (int i = 0; i < multipart.getCount(); i++) {
                result.addAll(getAttachments(multipart.getBodyPart(i)));
            }
            return result;
        }

        return null;
    }

    @SuppressWarnings({"ConstantConditions"})
    public static List<EmailAttachment> getAttachments(Part part) throws IOException, MessagingException {
        List<EmailAttachment> result = new ArrayList<>();
        Object content = part.getContent();
        if (content instanceof InputStream || content instanceof String) {
            if (isAttachment(part)) {
                result.add(EmailAttachment.makeFrom(part));
                return result;
            } else {
                return new ArrayList<>();
            }
        }

        if (content instanceof Multipart) {
            Multipart multipart = (Multipart) content;
            for (int i = 0; i < multipart.getCount(); i++) {
                BodyPart bodyPart = multipart.getBodyPart(i);
                result.addAll(getAttachments(bodyPart));
            }
        }

        return result;
    }

    /**
     * An inline part with a file name also counts as an attachment.
     */
    public static boolean isAttachment(Part p) throws MessagingException {
        return "attachment".equalsIgnoreCase(p.getDisposition()) ||
                StringUtils.isNotBlank(p.getFileName());
    }

    @SuppressWarnings("ConstantConditions")
    public static byte[] getAttachmentBytes(Part p) throws MessagingException, IOException {
        InputStream in = p.getInputStream();
        try {
            // getSize() returns -1 when the size is unknown
            int size = p.getSize();
            ByteArrayOutputStream os = new ByteArrayOutputStream(size > 0 ? size : IOUtils.DEFAULT_BUFFER_SIZE);
            byte[] buff = new byte[IOUtils.DEFAULT_BUFFER_SIZE];
            int len;
            while ((len = in.read(buff)) > 0) {
                os.write(buff, 0, len);
            }

            return os.toByteArray();
        } finally {
            in.close();
        }
    }

    public static String getContentType(Part p) throws MessagingException {
        // Only the base type is kept, so "text/plain; charset=UTF-8" becomes "text/plain". A
        // malformed header makes ContentType throw a ParseException, which is a
        // MessagingException.
        String ct = p.getContentType();
        return ct != null ? new ContentType(ct).getBaseType() : null;
    }

    public static String getDecodedFileName(Part p) throws MessagingException {
        try {
            String filename = p.getFileName();
            // A null or blank name gives null. Otherwise, RFC 2047 encoded words are decoded, so
            // "=?UTF-8?Q?r=C3=A9sum=C3=A9.pdf?=" becomes "résumé.pdf".
            if (!StringUtils.isNotBlank(filename)) {
                return null;
            } else {
                return MimeUtility.decodeText(filename);
            }
        } catch (UnsupportedEncodingException e) {
            return null; // an undecodable file name is treated as missing
        }
    }

    public static String getFrom(Message msg) throws MessagingException {
        // The senders are joined with ", ", and blank addresses are skipped. A sender that cannot
        // be decoded is kept in its raw form. A null from list gives an empty string.
        StringBuilder sb = new StringBuilder();

        Address[] from = msg.getFrom();
        if (from != null) {
            for (int i = 0; i < from.length; i++) {
                String sender = from[i].toString();
                if (StringUtils.isNotBlank(sender)) {
                    try {
                        sender = MimeUtility.decodeText(sender);
                    } catch (UnsupportedEncodingException e) {
                    }
                    if (i > 0) {
                        sb.append(", ");
                    }

                    sb.append(sender);
                }
            }
        }

        return sb.toString();
    }

    /**
     * A null store is allowed, and any exception from close is swallowed.
     */
    public static void closeSilently(Store s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (Exception ignored) {
        }
    }

    public static void closeSilently(Folder f) {
        try {
            // The folder is closed only if it is open. The false argument tells JavaMail not to
            // expunge messages marked as deleted.
            if (f != null && f.isOpen()) {
                f.close(false);
            }
        } catch (Exception ignored) {
        }
    }

}
