/*
 * Copies one object, or every object under a folder prefix, within the bucket of the enclosing
 * S3Plugin, optionally with customer-provided encryption keys for source and destination. A path
 * ending in "/" counts as a folder. Attributes are evaluated and both keys are validated before
 * any request is sent. Each object is copied by executeCopyFile, and the plugin always returns an
 * empty variable.
 */
package com.zallero.crowdcontrol.webharvest.plugin.s3;

import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.SSECustomerKey;
import com.dorsadex.utils.S3Client;

import java.util.List;
import java.util.Optional;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webharvest.exception.PluginException;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.WebHarvestPlugin;
import org.webharvest.runtime.variables.EmptyVariable;
import org.webharvest.runtime.variables.Variable;
import org.webharvest.utils.CommonUtil;

/**
 * Plugin for copying S3 objects (a single file or all files of a folder)
 */
public class S3CopyPlugin extends WebHarvestPlugin {

    private static final Logger logger = LoggerFactory.getLogger(S3CopyPlugin.class);

    private static final String FROM_ATTRIBUTE = "from";
    private static final String ACL_ATTRIBUTE = "acl";

    private static final String PLUGIN_NAME = "s3-copy";
    private static final String TO_ATTRIBUTE = "to";

    private static final String ENCRYPTION_KEY_ATTRIBUTE = "encryption-key";
    private static final String DECRYPTION_KEY_ATTRIBUTE = "decryption-key";

    public String[] getValidAttributes() {
        return new String[]{FROM_ATTRIBUTE, TO_ATTRIBUTE, ACL_ATTRIBUTE, ENCRYPTION_KEY_ATTRIBUTE, DECRYPTION_KEY_ATTRIBUTE};
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[]{FROM_ATTRIBUTE, TO_ATTRIBUTE};
    }


    @Override
    public String getName() {
        return PLUGIN_NAME;
    }


    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
        logger.debug(getName() + " plugin start executing...");
        // Outside a running S3Plugin nothing is copied and the plugin still returns an empty
        // variable.
        S3Plugin parentPlugin = scraper.getRunningProcessorOfType(S3Plugin.class);
        if (parentPlugin != null) {
            String from = CommonUtil.nvl(evaluateAttribute(FROM_ATTRIBUTE, scraper), "");
            String to = CommonUtil.nvl(evaluateAttribute(TO_ATTRIBUTE, scraper), "");
            // Defaults to Private; any other value must be the exact name of a
            // CannedAccessControlList constant, or valueOf in executeCopyFile throws
            // IllegalArgumentException.
            String acl = CommonUtil.nvl(evaluateAttribute(ACL_ATTRIBUTE, scraper), CannedAccessControlList.Private.name());
            S3Client s3Client = parentPlugin.getS3Client(scraper);
            String bucketName = parentPlugin.getBucket();

            String encryptionAttributeValue = evaluateAttribute(ENCRYPTION_KEY_ATTRIBUTE, scraper);
            // A blank value gives an empty Optional, while a value that is not a Base64 encoding
            // of 32 bytes throws PluginException here, before anything is copied.
            Optional<String> encryptionKey = S3EncryptionUtils.getValidEncryptionKeyFromOptionalAttribute(ENCRYPTION_KEY_ATTRIBUTE, encryptionAttributeValue);

            String decryptionAttributeValue = evaluateAttribute(DECRYPTION_KEY_ATTRIBUTE, scraper);
            Optional<String> decryptionKey = S3EncryptionUtils.getValidEncryptionKeyFromOptionalAttribute(DECRYPTION_KEY_ATTRIBUTE, decryptionAttributeValue);

            logger.info("Copying object(s) from {} to {}", from, to);

            if (isFolder(from)) {
                // A folder can only be copied into a folder, because each file's new key is built
                // by swapping the folder prefix.
                if (!isFolder(to)) {
                    throw new PluginException("S3-copy plugin: Cannot copy folder to file.");
                }

                // Recursive listing, so files in nested subfolders are copied too.
                List<S3ObjectSummary> files = s3Client.listFilesByPrefix(bucketName, from, true);

                for (S3ObjectSummary s3ObjectSummary : files) {
                    String key = s3ObjectSummary.getKey();

                    // Keys ending in "/" are folder markers and are skipped.
                    if (!isFolder(key)) {
                        // Swaps the source prefix for the destination one: with from "in/" and to
                        // "out/", key "in/a/b.txt" becomes "out/a/b.txt".
                        String destinationKey = StringUtils.replace(key, from, to);

                        executeCopyFile(acl, s3Client, bucketName, key, destinationKey, encryptionKey, decryptionKey);
                    }
                }
            } else {
                if (isFolder(to)) {
                    // Copying a file into a folder keeps its file name: from "in/a.txt" and to
                    // "out/" give "out/a.txt".
                    to = to.concat(FilenameUtils.getName(from));
                }

                executeCopyFile(acl, s3Client, bucketName, from, to, encryptionKey, decryptionKey);
            }
        }
        return new EmptyVariable();

    }

    private void executeCopyFile(String acl, S3Client s3Client, String bucketName, String key, String destinationKey, Optional<String> encryptionKey, Optional<String> decryptionKey) {
        // Source and destination are always in the same bucket.
        CopyObjectRequest copyObjRequest = new CopyObjectRequest(bucketName, key, bucketName, destinationKey);
        copyObjRequest.setCannedAccessControlList(CannedAccessControlList.valueOf(acl));
        // The encryption key applies to the written copy and the decryption key to reading the
        // source, so an object can be re-keyed or decrypted while it is copied.
        encryptionKey.ifPresent(k -> copyObjRequest.withDestinationSSECustomerKey(new SSECustomerKey(k)));
        decryptionKey.ifPresent(k -> copyObjRequest.withSourceSSECustomerKey(new SSECustomerKey(k)));
        s3Client.copyObject(copyObjRequest);
    }

    private boolean isFolder(String path) {
        // An empty path is not a folder.
        return path.endsWith("/");
    }
}
