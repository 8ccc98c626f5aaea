/*
 * Pins how class and resource names are sorted into those the bot API lets through and those it
 * does not.
 */
package com.dorsadex.bot.execution.api.provided.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ApiPackageUtilTest {

    @Test
    void classDecisions() {
        assertTrue(ApiPackageUtil.isPassedClassFromJdk("java.util.List"));
        assertFalse(ApiPackageUtil.isPassedClassFromJdk("org.apache.Foo"));
        assertTrue(ApiPackageUtil.isPassedClassInApiList("com.dorsadex.utils.S3Client"));
        // A name that only starts with an allowed prefix passes, even with extra letters after it.
        assertTrue(ApiPackageUtil.isPassedClassInApiList("com.dorsadex.task.execution.configurationX"));
        assertFalse(ApiPackageUtil.isPassedClassInApiList("com.dorsadex.odf.Secret"));
        assertFalse(ApiPackageUtil.isPassedClassInApiList("com.dorsadex.internal.Service"));
        // Rejected even though it contains org.webharvest, so the allowed prefix must stand at the
        // start.
        assertFalse(ApiPackageUtil.isPassedClassInApiList("com.dorsadex.org.webharvest.X"));
        assertTrue(ApiPackageUtil.isPassedClassInApiList("org.webharvest.runtime.Scraper"));
        assertTrue(ApiPackageUtil.isPassedClassInApiList("groovyx.Foo"));
        assertFalse(ApiPackageUtil.isPassedClassInApiList("org.apache.commons.lang3.StringUtils"));
        // A null class name throws rather than giving false, unlike the null resource below.
        assertThrows(NullPointerException.class, () -> ApiPackageUtil.isPassedClassInApiList(null));
    }

    @Test
    void resourceDecisions() {
        assertTrue(ApiPackageUtil.isJdkSystemResource("java/lang/Object.class"));
        assertFalse(ApiPackageUtil.isJdkSystemResource(null));
        assertTrue(ApiPackageUtil.isPassedResourceInApiList("META-INF/services/java.sql.Driver"));
        // A services file passes only by its exact name; one extra letter is enough to reject it.
        assertFalse(ApiPackageUtil.isPassedResourceInApiList("META-INF/services/java.sql.DriverX"));
    }
}
