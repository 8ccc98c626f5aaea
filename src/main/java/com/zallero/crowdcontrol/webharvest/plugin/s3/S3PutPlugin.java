/*
 * Uploads the result of its body to the bucket of the enclosing S3Plugin and returns one result
 * item per uploaded object. executePlugin evaluates the attributes, runs the body, then picks the
 * payload: a byte array, else a FileEntity tree, else the body's binary form. Each object goes
 * through putDataIntoS3. That method builds a PutObjectRequest with metadata, ACL and an optional
 * customer encryption key, and starts the upload without waiting for it. It then wraps the upload
 * future and URLs in an S3ResultItem, added both to the returned list and to the parent plugin's
 * result list.
 */
package com.zallero.crowdcontrol.webharvest.plugin.s3;

import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.SSECustomerKey;
import com.zallero.crowdcontrol.webharvest.plugin.zip.dto.FileEntity;
import com.dorsadex.utils.S3Client;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.WebHarvestPlugin;
import org.webharvest.runtime.variables.ListVariable;
import org.webharvest.runtime.variables.NodeVariable;
import org.webharvest.runtime.variables.Variable;
import org.webharvest.utils.CommonUtil;

/**
 * An S3 Put plugin that will upload a file to the S3 bucket. This processor can only be used within the scope of an {@link S3Plugin} element.
 */
public class S3PutPlugin extends WebHarvestPlugin {

    private static final Logger logger = LoggerFactory.getLogger(S3PutPlugin.class);

    private static final String PLUGIN_NAME = "s3-put";

    private static final String ACL = "acl";
    /**
     * Filled by the static block with each CannedAccessControlList constant name in declaration
     * order, the same names the enum valueOf call in executePlugin accepts.
     */
    private static final String[] ACL_SUGGESTIONS = new String[CannedAccessControlList.values().length];
    protected static final String PATH = "path";
    protected static final String CONTENT_TYPE = "content-type";
    protected static final String CONTENT_DISPOSITION = "content-disposition";
    protected static final String EXPIRES_IN = "expires-in-seconds";
    protected static final String ENCRYPTION_KEY = "encryption-key";

    static {
        for (int i = 0; i < CannedAccessControlList.values().length; i++) {
            ACL_SUGGESTIONS[i] = CannedAccessControlList.values()[i].name();
        }
    }

    public String[] getValidAttributes() {
        return new String[]{ACL, PATH, CONTENT_TYPE, CONTENT_DISPOSITION, EXPIRES_IN, ENCRYPTION_KEY};
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[]{PATH};
    }

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    /**
     * Only the acl attribute gets value hints; any other attribute name yields null.
     */
    public String[] getAttributeValueSuggestions(final String attributeName) {
        if (ACL.equals(attributeName)) {
            return ACL_SUGGESTIONS;
        } else {
            return null;
        }
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext scraperContext) {
        logger.trace("S3 put execution started...");

        // The enclosing S3Plugin supplies the bucket, the client and the shared result list that
        // putDataIntoS3 uses.
        final S3Plugin parentPlugin = scraper.getRunningProcessorOfType(S3Plugin.class);

        // Evaluate plugin attributes. Without an acl attribute the object stays private.
        final CannedAccessControlList acl = CannedAccessControlList
                .valueOf(CommonUtil.nvl(evaluateAttribute(ACL, scraper), CannedAccessControlList.Private.name()));
        final String contentType = evaluateAttribute(CONTENT_TYPE, scraper);
        final String contentDisposition = evaluateAttribute(CONTENT_DISPOSITION, scraper);
        // When expires-in-seconds is absent the value is 0, and any value of 0 or less makes
        // createResultItem skip the signed URL.
        final int expiresIn = evaluateAttributeAsInteger(EXPIRES_IN, 0, scraper);
        // A missing path becomes the empty string, so validate and the request never receive null.
        final String path = CommonUtil.nvl(evaluateAttribute(PATH, scraper), "");

        S3FilepathValidator.validate(path);

        logger.trace("Path {}, Content Type {}, Content Disposition {}, ACL {}, Expires In {}", path, contentType,
                contentDisposition, acl.toString(), expiresIn);

        final ListVariable result = new ListVariable();

        Variable bodyVariable = executeBody(scraper, scraperContext);

        byte[] content = extractResult(bodyVariable, byte[].class);

        // Payload choice, in order: a byte array is uploaded as is; otherwise a FileEntity is
        // uploaded file by file; otherwise the whole body is converted with toBinary. For example,
        // a body yielding a list whose first element is a FileEntity takes the FileEntity branch.
        if (content == null) {
            FileEntity fileEntity = extractResult(bodyVariable, FileEntity.class);
            if (fileEntity == null) {
                putDataIntoS3(parentPlugin, scraper, path, bodyVariable.toBinary(), contentType, contentDisposition, acl, expiresIn, result);
            } else {
                putFileEntityContent(parentPlugin, fileEntity, path, scraper, acl, expiresIn, result);
            }
        } else {
            putDataIntoS3(parentPlugin, scraper, path, content, contentType, contentDisposition, acl, expiresIn, result);
        }

        logger.trace("S3 put execution complete...");

        return result;
    }

    /**
     * Uploads one object under key path and records it. The upload is started asynchronously and
     * not awaited, so the returned item may describe an object still being written; its state is
     * reachable through the future stored on the item.
     */
    private void putDataIntoS3(S3Plugin parentPlugin, Scraper scraper, String path, byte[] content, String contentType, String contentDisposition,
                               CannedAccessControlList acl, Integer expiresIn, ListVariable result) {
        String bucket = parentPlugin.getBucket();
        S3Client s3Client = parentPlugin.getS3Client(scraper);
        PutObjectRequest putObjectRequest = new PutObjectRequest(bucket, path, new ByteArrayInputStream(content), createMetadata(contentType, contentDisposition));
        putObjectRequest.setCannedAcl(acl);
        // Evaluated per object, so a directory upload re-reads the encryption-key attribute for
        // each file.
        addEncryptionIfRequired(scraper, putObjectRequest);
        CompletableFuture<Boolean> asyncUpload = s3Client.asyncStoreObject(putObjectRequest);
        S3ResultItem resultItem = createResultItem(s3Client, bucket, path, expiresIn);
        resultItem.setAsyncUpload(asyncUpload);
        result.addVariable(new NodeVariable(resultItem));
        parentPlugin.getResultList().add(resultItem);
    }

    private void addEncryptionIfRequired(Scraper scraper, PutObjectRequest request) {
        String encryptionKeyValue = evaluateAttribute(ENCRYPTION_KEY, scraper);
        Optional<String> encryptionKey = S3EncryptionUtils.getValidEncryptionKeyFromOptionalAttribute(ENCRYPTION_KEY, encryptionKeyValue);
        encryptionKey.ifPresent(k -> request.withSSECustomerKey(new SSECustomerKey(k)));
    }

    /**
     * Null or empty content type and disposition are left out of the metadata rather than set as
     * empty values.
     */
    private ObjectMetadata createMetadata(String contentType, String disposition) {
        ObjectMetadata metadata = new ObjectMetadata();

        if (StringUtils.isNotEmpty(contentType)) {
            metadata.setContentType(contentType);
        }
        if (StringUtils.isNotEmpty(disposition)) {
            metadata.setContentDisposition(disposition);
        }
        return metadata;
    }

    /**
     * The signed URL is requested only for a positive expiresIn and set only when the client
     * returns one; the direct URL is set only when non-null. The filename is the object key, e.g.
     * out/a.txt for a directory leaf.
     */
    private S3ResultItem createResultItem(S3Client s3Client, String bucket, String path, int expiresIn) {
        S3ResultItem resultItem = new S3ResultItem();

        if (expiresIn > 0) {
            Optional<URL> url = s3Client.generatePreSignedURL(bucket, path, null, 0, expiresIn);
            url.ifPresent(item -> resultItem.setSignedUrl(item.toString()));
        }

        final URL directUrl = s3Client.getObjectUrl(bucket, path);
        if (null != directUrl) {
            resultItem.setDirectUrl(directUrl.toString());
        }
        resultItem.setFilename(path);

        return resultItem;
    }

    /**
     * Returns the wrapped object if it is of type c, else the first element of a list result if
     * that matches, else null. Only the first list element is checked, so a list of several byte
     * arrays yields just the first.
     */
    @SuppressWarnings("unchecked")
    private <T> T extractResult(Variable bodyResult, Class<T> c) {
        T result = null;
        Object wrappedObject = bodyResult.getWrappedObject();

        if (c.isAssignableFrom(wrappedObject.getClass())) {
            result = (T) wrappedObject;
        } else if (bodyResult instanceof ListVariable) {
            ListVariable list = (ListVariable) bodyResult;
            boolean isFirstElementASpecifiedClass = !list.toList().isEmpty() &&
                    c.isAssignableFrom(list.get(0).getWrappedObject().getClass());
            if (isFirstElementASpecifiedClass) {
                result = (T) list.get(0).getWrappedObject();
            }
        }
        return result;
    }

    /**
     * Walks a FileEntity tree depth first, uploading each non-directory entry. The key is path
     * plus the leaf name only: path out and a child directory holding a.txt give out/a.txt, a
     * blank path gives a.txt. Content type comes from the entity and disposition is always inline,
     * so those two attributes are unused here.
     */
    private void putFileEntityContent(S3Plugin parentPlugin, FileEntity fileEntity, String path, Scraper scraper, CannedAccessControlList acl, Integer expiresIn, ListVariable result) {
        if (fileEntity.isDirectory()) {
            for (FileEntity child : fileEntity.getChildren()) {
                putFileEntityContent(parentPlugin, child, path, scraper, acl, expiresIn, result);
            }
        } else {
            final String contentType = fileEntity.getMimeType();
            String fileName = fileEntity.getName();
            if (StringUtils.isNotBlank(path)) {
                fileName = path + "/" + fileName;
            }
            putDataIntoS3(parentPlugin, scraper, fileName, fileEntity.getContent(), contentType, "inline", acl, expiresIn, result);
        }
    }

}
