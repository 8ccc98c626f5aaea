package com.zallero.crowdcontrol.webharvest.plugin.s3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.BlobAccess;
import org.jclouds.blobstore.domain.StorageMetadata;
import org.jclouds.blobstore.options.ListContainerOptions;
import org.jclouds.io.ContentMetadata;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.webharvest.exception.PluginException;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.variables.ListVariable;

import standin.Bots;

class S3PluginTest {

    private static final String TREE = "import com.zallero.crowdcontrol.webharvest.plugin.zip.dto.*;"
            + " f(name) { e = new FileEntity(FileType.FILE, name); e.setMimeType(\"text/plain\"); e.setContent(name.getBytes()); return e; }"
            + " root = new FileEntity(FileType.DIRECTORY, \"root\"); dir = new FileEntity(FileType.DIRECTORY, \"d\");"
            + " root.addChild(f(\"a.txt\")); dir.addChild(f(\"c.txt\")); root.addChild(dir); root;";

    private static S3Proxy proxy;
    private static BlobStore store;
    private static String endpoint;

    @BeforeAll
    static void startS3Proxy() throws Exception {
        store = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class).getBlobStore();
        proxy = S3Proxy.builder().blobStore(store).endpoint(URI.create("http://127.0.0.1:0"))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "key", "secret").build();
        proxy.start();
        while (!"STARTED".equals(proxy.getState())) {
            Thread.sleep(10);
        }
        endpoint = "http://127.0.0.1:" + proxy.getPort();
    }

    @AfterAll
    static void stopS3Proxy() throws Exception {
        proxy.stop();
    }

    @BeforeEach
    void emptyBucket() {
        store.deleteContainer("bkt");
        store.createContainerInLocation(null, "bkt");
    }

    private static Scraper s3(String body, String... properties) {
        return Bots.run("<s3 bucket='bkt'>" + body + "</s3>", Stream.concat(Stream.of("s3.endpoint.url=" + endpoint,
                "s3.access-key=key", "s3.secret-key=secret"), Stream.of(properties)).toArray(String[]::new));
    }

    private static void seed(String... keys) {
        for (String key : keys) {
            store.putBlob("bkt", store.blobBuilder(key).payload(key.getBytes()).build());
        }
    }

    private static byte[] content(String key) throws IOException {
        try (InputStream in = store.getBlob("bkt", key).getPayload().openStream()) {
            return IOUtils.toByteArray(in);
        }
    }

    private static List<String> keys() {
        return store.list("bkt", ListContainerOptions.Builder.recursive()).stream()
                .map(StorageMetadata::getName).sorted().collect(Collectors.toList());
    }

    @Test
    void putStoresTextBytesAndAFileEntityTreeWithTheirUrls() throws IOException {
        Scraper scraper = s3("<var-def name='text'><s3-put path='docs/t.txt' content-type='text/plain'"
                + " content-disposition='attachment' expires-in-seconds='60'>hello</s3-put></var-def>"
                + "<s3-put path='b.bin'><script>new byte[]{1, 2}</script></s3-put>"
                + "<s3-put path='zip'><script>" + TREE + "</script></s3-put>");
        assertEquals(List.of("b.bin", "docs/t.txt", "zip/a.txt", "zip/c.txt"), keys());
        ContentMetadata text = store.getBlob("bkt", "docs/t.txt").getMetadata().getContentMetadata();
        assertEquals("text/plain", text.getContentType());
        assertEquals("attachment", text.getContentDisposition());
        assertEquals("inline", store.getBlob("bkt", "zip/c.txt").getMetadata().getContentMetadata().getContentDisposition());
        assertArrayEquals(new byte[]{1, 2}, content("b.bin"));
        assertEquals(BlobAccess.PRIVATE, store.getBlobAccess("bkt", "b.bin"));
        assertEquals("c.txt", new String(content("zip/c.txt")));
        S3ResultItem item = (S3ResultItem) ((ListVariable) scraper.getContext().getVar("text")).get(0).getWrappedObject();
        assertEquals(endpoint + "/bkt/docs/t.txt", item.getDirectUrl());
        assertEquals("hello", IOUtils.toString(new URL(item.getSignedUrl()), "UTF-8"));
    }

    @Test
    void getReadsAsStringBinaryOrAutoAndGivesNullForAMissingKey() {
        seed("t.txt");
        store.putBlob("bkt", store.blobBuilder("b.bin").payload(new byte[]{0, 1, 2}).build());
        Scraper scraper = s3("<var-def name='s'><s3-get name='t.txt' type='string'/></var-def>"
                + "<var-def name='bin'><s3-get name='t.txt' type='binary'/></var-def>"
                + "<var-def name='autoText'><s3-get name='t.txt'/></var-def>"
                + "<var-def name='autoBin'><s3-get name='b.bin' type='auto'/></var-def>"
                + "<var-def name='missing'><s3-get name='none'/></var-def>");
        assertEquals(List.of("t.txt", "<5 bytes>", "t.txt", "<3 bytes>", "null"),
                Stream.of("s", "bin", "autoText", "autoBin", "missing").map(v -> Bots.var(scraper, v)).collect(Collectors.toList()));
    }

    @Test
    void getRefusesABadTypeBeforeAnyCall() {
        PluginException e = assertThrows(PluginException.class, () -> Bots.run("<s3 bucket='bkt'><s3-get name='x' type='text'/></s3>"));
        assertTrue(e.getCause().getMessage().startsWith("type attribute of <s3-get>"));
    }

    @Test
    void listFiltersByPrefixPatternDepthAndDates() {
        seed("a/1.txt", "a/2.csv", "a/sub/3.txt", "top.txt");
        SimpleDateFormat format = new SimpleDateFormat(S3ListPlugin.DATE_FORMAT);
        String yesterday = format.format(new Date(System.currentTimeMillis() - 86400000L));
        String tomorrow = format.format(new Date(System.currentTimeMillis() + 86400000L));
        Scraper scraper = s3("<var-def name='recursive'><s3-list prefix='a/'/></var-def>"
                + "<var-def name='flat'><s3-list prefix='a/' recursive='false'/></var-def>"
                + "<var-def name='txt'><s3-list pattern='\\.txt$'/></var-def>"
                + "<var-def name='inRange'><s3-list prefix='t' min-date='" + yesterday + "' max-date='" + tomorrow + "'/></var-def>"
                + "<var-def name='late'><s3-list min-date='" + tomorrow + "'/></var-def>"
                + "<var-def name='early'><s3-list max-date='" + yesterday + "'/></var-def>");
        assertEquals(List.of("[a/1.txt, a/2.csv, a/sub/3.txt]", "[a/1.txt, a/2.csv]", "[a/1.txt, a/sub/3.txt, top.txt]", "[top.txt]", "[]", "[]"),
                Stream.of("recursive", "flat", "txt", "inRange", "late", "early").map(v -> Bots.var(scraper, v)).collect(Collectors.toList()));
    }

    @Test
    void deleteAndCopyFilesAndFoldersButNotAFolderToAFile() {
        seed("in/f.txt", "in/sub/g.txt", "x.txt");
        s3("<s3-delete name='x.txt'/><s3-copy from='in/f.txt' to='copy.txt'/><s3-copy from='in/f.txt' to='out/'/>"
                + "<s3-copy from='in/' to='all/'/>");
        assertEquals(List.of("all/f.txt", "all/sub/g.txt", "copy.txt", "in/f.txt", "in/sub/g.txt", "out/f.txt"), keys());
        assertThrows(PluginException.class, () -> s3("<s3-copy from='in/' to='file.txt'/>"));
    }

    @Test
    void putGetAndCopyRefuseAnEncryptionKeyThatIsNot256BitBase64() {
        seed("t.txt");
        for (String body : List.of("<s3-put path='k' encryption-key='not base64!'>x</s3-put>",
                "<s3-get name='t.txt' decryption-key='c2hvcnQ='/>", "<s3-copy from='t.txt' to='u.txt' encryption-key='c2hvcnQ='/>")) {
            PluginException e = assertThrows(PluginException.class, () -> s3(body));
            assertTrue((e.getMessage() + e.getCause()).contains("must be 256-bit Base64"), body);
        }
        assertEquals(List.of("t.txt"), keys());
    }

    @Test
    void putRefusesAnInvalidPathAndSignsWithTheNamedContextsKeys() throws IOException {
        assertThrows(PluginException.class, () -> s3("<s3-put path='a#b'>x</s3-put>"));
        String[] wrongKeys = {"s3.endpoint.url=" + endpoint, "s3.access-key=wrong", "s3.secret-key=wrong",
                "s3.context.key.map={\"ctx\":{\"accessKey\":\"key\",\"secretKey\":\"secret\"}}"};
        Bots.run("<s3 bucket='bkt' context='ctx'><s3-put path='c.txt'>x</s3-put></s3>", wrongKeys);
        assertEquals("x", new String(content("c.txt")));
        assertThrows(PluginException.class, () -> Bots.run("<s3 bucket='bkt'><s3-put path='d.txt'>x</s3-put></s3>", wrongKeys));
    }
}
