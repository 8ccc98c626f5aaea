/*
 * Caches a JWT for one fixed subject and generates a new one through JwtService when none exists
 * or the reuse period since it was issued has passed.
 */
package com.zallero.crowdcontrol.webharvest.plugin.ocr.impl;

import com.dorsadex.util.jwt.JwtService;

public class JwtCache {
    private final JwtService jwtService;
    private final long reusePeriodMs;
    private final String username;
    private String token;
    private long issuedAt;

    public JwtCache(JwtService jwtService, long reusePeriodMs, String username) {
        this.jwtService = jwtService;
        this.reusePeriodMs = reusePeriodMs;
        this.username = username;
    }

    public String getToken() {
        if (!isValid()) {
            issuedAt = OcrSystemFacade.INSTANCE.currentTimeMillis();
            token = jwtService.generateToken(username);
        }
        return token;
    }

    private boolean isValid() {
        // Inclusive bound: with reusePeriodMs 60000 and issuedAt 1000, the token is reused up to
        // time 61000 and renewed after that.
        return token != null && OcrSystemFacade.INSTANCE.currentTimeMillis() <= (issuedAt + reusePeriodMs);
    }
}
