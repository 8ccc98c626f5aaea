package com.zallero.crowdcontrol.webharvest.plugin.s3;

import java.util.Optional;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.webharvest.exception.PluginException;

/**
 * Class for S3 encryption helpful methods.
 */
public class S3EncryptionUtils {

    /**
     * Decoded key length in bytes: 32 bytes is 256 bits.
     */
    public static final int ENCRYPTION_KEY_LENGTH = 32;

    /**
     * Returns the {@link String} value of the Encryption key if it is present in the attribute. Also validates the value of attribute if it is present
     *
     * @param attribute          key of the attribute
     * @param evaluatedAttribute the value of the attribute
     * @return the {@link String} value of the attribute or {@link Optional#empty()} if the attribute is blank
     */
    public static Optional<String> getValidEncryptionKeyFromOptionalAttribute(String attribute, String evaluatedAttribute) {
        // Blank means no key was given, which is not an error; any other value must be a valid key
        // or the plugin fails.
        if (StringUtils.isBlank(evaluatedAttribute)) {
            return Optional.empty();
        }

        if (!isValidEncryptionKey(evaluatedAttribute)) {
            String msg = String.format("Encryption key in attribute '%s' must be 256-bit Base64 encoded string", attribute);
            throw new PluginException(msg);
        }
        return Optional.of(evaluatedAttribute);
    }

    /**
     * Validates base64-encoded encryption key
     *
     * @param key base64-encoded 256-bit key
     * @return true if encryption key is valid
     */
    public static boolean isValidEncryptionKey(String key) {
        // The decoded length is only checked after the alphabet check, so text that is not Base64
        // never gets decoded.
        if (!Base64.isBase64(key)) {
            return false;
        }

        byte[] decodedKey = Base64.decodeBase64(key);
        return decodedKey.length == ENCRYPTION_KEY_LENGTH;
    }
}
