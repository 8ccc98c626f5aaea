/*
 * Sorts fully qualified class names and resource paths into groups by string prefix, so a caller
 * can tell whether a name belongs to the JDK or platform, or to the set of classes and resources
 * that may be passed through. Class names use dotted form and are checked against JAVA_PACKAGES or
 * the two allow lists. Resource paths use slash form and are checked against JAVA_SYSTEM_RESOURCES
 * or, by exact match, ALLOWED_RESOURCES. The lists are fixed static arrays and the methods keep no
 * state, so calls can come in any order.
 */
package com.dorsadex.bot.execution.api.provided.util;

import org.apache.commons.lang3.StringUtils;

public final class ApiPackageUtil {
    private static final String COM_DORSADEX_PACKAGE = "com.dorsadex.";
    private static final String ODF_PACKAGE = "com.dorsadex.odf";
    /**
     * Entries are matched as plain string prefixes, and the trailing dot matters: "jdkx.Foo" does
     * not count as "jdk.", and "javax.Foo" does not count as "java.".
     */
    private static final String[] JAVA_PACKAGES = new String[]{
            "java.",
            "javax.",
            "jakarta.",
            "com.sun.",
            "com.oracle.",
            "jdk.",
            "oracle.",
            "sun.",
            "org.ietf.jgss.",
            "org.jcp.xml.dsig.internal.",
            "org.w3c.dom.",
            "org.omg.",
            "org.xml.sax.",
            "javafx.",
            "netscape.",
    };
    /**
     * These are slash-separated paths, also matched by prefix, so each META-INF file entry also
     * accepts any longer name that starts with it.
     */
    private static final String[] JAVA_SYSTEM_RESOURCES = new String[]{
            "com/sun/",
            "java/lang/",
            "javax/",
            "com/oracle/",
            "sun/",
            "META-INF/mailcap.default",
            "META-INF/MANIFEST.MF",
            "META-INF/mimetypes.default",
            "META-INF/services/com.sun.tools.internal.",
            "META-INF/services/javax.print.",
            "META-INF/services/javax.sound.",
            "META-INF/services/sun.java2d.",
            "META-INF/services/sun.util.spi.",
    };
    /**
     * An entry without a trailing dot also matches any longer name that shares the prefix,
     * including nested classes of the named classes.
     */
    private static final String[] COM_DORSADEX_PACKAGES = new String[]{
            "com.dorsadex.bot.",
            "com.dorsadex.common.utils.",
            "com.dorsadex.rpa.",
            "com.dorsadex.studio.rpa.recorder.api.",
            "com.dorsadex.task.execution.configuration",
            "com.dorsadex.util.jwt.",
            "com.dorsadex.utils.",
            "com.dorsadex.webharvest.plugin.automl",
            "com.dorsadex.machine.properties.LocalWebHarvestTaskExecutorProperty",
            "com.dorsadex.task.webharvest.WebharvestTaskMetadataConstants",
            "com.dorsadex.utils.net.UriUtils"
    };
    private static final String[] GLOBAL_PACKAGES = new String[]{
            "com.zallero.crowdcontrol.webharvest",
            "groovy",
            "org.apache.groovy.",
            "org.codehaus.groovy.",
            "com.github.javaparser.",
            "org.webharvest",
            "org.slf4j",
            "org.openqa.selenium.",
            "org.openqa.grid.",
            "marker.NativeLibMarker",
            "com.microsoft.sqlserver.jdbc.",
            "net.sf.saxon.",
    };
    private static final String[] ALLOWED_RESOURCES = new String[]{
            "META-INF/services/java.sql.Driver",
            "META-INF/services/org.apache.groovy.json.FastStringServiceFactory"
    };

    /**
     * Throwing here means even a reflective instantiation fails.
     */
    private ApiPackageUtil() {
        throw new UnsupportedOperationException("Can not create utility class");
    }

    /**
     * startsWithAny returns false for a null name, so null is never treated as a JDK class.
     */
    public static boolean isPassedClassFromJdk(String className) {
        return StringUtils.startsWithAny(className, JAVA_PACKAGES);
    }

    public static boolean isJdkSystemResource(String resourceName) {
        return StringUtils.startsWithAny(resourceName, JAVA_SYSTEM_RESOURCES);
    }

    /**
     * This calls startsWith on className directly, so a null name throws NullPointerException
     * here, while the other checks return false. Example: "com.dorsadex.bot.X" passes,
     * "com.dorsadex.odf.X" and "com.dorsadex.other.X" fail, and "org.slf4j.Logger" passes.
     */
    public static boolean isPassedClassInApiList(String className) {
        // Names under com.dorsadex. are judged only by the com.dorsadex lists; GLOBAL_PACKAGES
        // is never consulted for them.
        if (className.startsWith(COM_DORSADEX_PACKAGE)) {
            // The ODF exclusion is checked before the allow list, so an ODF class is refused even
            // if a broader com.dorsadex entry would match it.
            return !StringUtils.startsWith(className, ODF_PACKAGE) //prevent access to ODF
                    && StringUtils.startsWithAny(className, COM_DORSADEX_PACKAGES);
        }
        // Non com.dorsadex names pass only on a GLOBAL_PACKAGES prefix; "groovy" has no dot, so
        // "groovyx.Foo" also passes.
        return StringUtils.startsWithAny(className, GLOBAL_PACKAGES);
    }

    /**
     * The comparison is exact and case-sensitive, so unlike the other checks it rejects a longer
     * path that merely starts with an allowed name.
     */
    public static boolean isPassedResourceInApiList(String resourceName) {
        return StringUtils.equalsAny(resourceName, ALLOWED_RESOURCES);
    }
}
