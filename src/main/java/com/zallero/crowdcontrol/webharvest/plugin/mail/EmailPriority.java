/*
 * Maps a message's priority headers to LOW, NORMAL or HIGH. read checks the headers in the order
 * listed in supportedHeaders, and each value of a header in turn. The first value that, after
 * trimming and lower-casing, is a key in mapping decides the result. NORMAL is returned when no
 * header value matches. toString gives the lower-case name.
 */
package com.zallero.crowdcontrol.webharvest.plugin.mail;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Email priority
 *
 */
public enum EmailPriority {

    LOW,
    NORMAL,
    HIGH;

    /**
     * The keys are lower-case because read lower-cases each header value before the lookup. For
     * example, "X-Priority: 2 (High)" becomes "2 (high)", which maps to HIGH.
     */
    private static final Map<String, EmailPriority> mapping = initMapping();

    private static final String[] supportedHeaders = new String[] {
                    "X-Priority",
                    "Priority",
                    "Importance",
                    "X-MSMail-Priority"
    };

    private static Map<String, EmailPriority> initMapping() {
        Map<String, EmailPriority> out = new HashMap<>();
        out.put("1", HIGH);
        out.put("2", HIGH);
        out.put("3", NORMAL);
        out.put("4", LOW);
        out.put("5", LOW);
        out.put("1 (highest)", HIGH);
        out.put("2 (high)", HIGH);
        out.put("3 (normal)", NORMAL);
        out.put("4 (low)", LOW);
        out.put("5 (lowest)", LOW);
        out.put("high", HIGH);
        out.put("normal", NORMAL);
        out.put("low", LOW);
        out.put("urgent", HIGH);
        out.put("non-urgent", LOW);

        return Collections.unmodifiableMap(out);
    }

    public static EmailPriority read(Message msg) throws MessagingException {
        // The header order sets precedence. If X-Priority holds a known value, it decides the
        // result even when Importance says something else.
        for (String h : supportedHeaders) {
            String[] values = msg.getHeader(h);
            if (values != null) {
                for (String v : values) {
                    if (v == null) {
                        continue;
                    }

                    v = v.trim().toLowerCase();
                    if (v.isEmpty()) {
                        continue;
                    }

                    EmailPriority p = mapping.get(v);
                    if (p != null) {
                        return p;
                    }
                }
            }
        }

        return NORMAL;
    }

    @Override
    public String toString() {
        // Prints "high", "normal" or "low", which is what appears in Email.toString.
        return super.toString().toLowerCase();
    }
}
