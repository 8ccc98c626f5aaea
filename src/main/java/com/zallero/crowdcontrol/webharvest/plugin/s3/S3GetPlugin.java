/*
 * Reads one object from the bucket of the enclosing S3Plugin and returns its content as a string,
 * a byte array or, in auto mode, whichever fits after a text check. First the type is validated
 * and the object's existence is checked by listing; then it is fetched with an optional decryption
 * key and read by readContent. isText classifies bytes for auto mode. A missing object gives a
 * null node, and any failure along the way becomes a PluginException naming the file and the
 * bucket.
 */
package com.zallero.crowdcontrol.webharvest.plugin.s3;

import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.SSECustomerKey;
import com.google.common.collect.ImmutableList;
import com.dorsadex.utils.S3Client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.Character.UnicodeBlock;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webharvest.exception.PluginException;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.WebHarvestPlugin;
import org.webharvest.runtime.variables.NodeVariable;
import org.webharvest.runtime.variables.Variable;
import org.webharvest.utils.CommonUtil;

/**
 * Plugin for getting a particular S3 object
 */
public class S3GetPlugin extends WebHarvestPlugin {

	private static final Logger logger = LoggerFactory.getLogger(S3GetPlugin.class);

	private static final String NAME_ATTRIBUTE = "name";
	private static final String TYPE_ATTRIBUTE = "type";

	protected static final String DECRYPTION_KEY_ATTRIBUTE = "decryption-key";

	public static final String STRING = "string";
	public static final String BINARY = "binary";
	public static final String AUTO = "auto";

	/**
	 * Only these values are accepted for the type attribute; see evaluateType.
	 */
	public static final List<String> TYPES = ImmutableList.of(STRING, BINARY, AUTO);

	static final String FAILED_READING_MSG = "Failed reading object content";

	public String[] getValidAttributes() {
		return new String[] { NAME_ATTRIBUTE, TYPE_ATTRIBUTE, DECRYPTION_KEY_ATTRIBUTE };
	}

	@Override
	public String[] getRequiredAttributes() {
		return new String[] { NAME_ATTRIBUTE };
	}

	@Override
	public String getName() {
		return "s3-get";
	}

	@Override
	public Variable executePlugin(Scraper scraper, ScraperContext context) {
		logger.debug("{} plugin start executing...", this.getName());

		// Without an enclosing S3Plugin, content stays null and a null node is returned.
		S3Plugin parentPlugin = scraper.getRunningProcessorOfType(S3Plugin.class);
		Object content = null;
		if (parentPlugin != null) {
			String fileName = CommonUtil.nvl(evaluateAttribute(NAME_ATTRIBUTE, scraper), "");
			try {
                // Evaluated inside the try, so an invalid type surfaces as a PluginException
                // wrapping the IllegalArgumentException.
                String type = evaluateType(scraper);
				S3Client s3Client = parentPlugin.getS3Client(scraper);
				logger.trace("Reading file from {}/{}", parentPlugin.getBucket(), fileName);
                // A missing object yields a null node instead of an error. The listing is by
                // prefix, so only a key equal to the name counts as present.
                final long objectsCount = s3Client.listFilesByPrefix(parentPlugin.getBucket(),
                        fileName, false).stream().filter(summary -> fileName.equals(summary.getKey())).count();
                if (objectsCount == 0) {
                    return new NodeVariable(null);
                }
                GetObjectRequest getObjectRequest = new GetObjectRequest(parentPlugin.getBucket(), fileName);
                addEncryptionIfRequired(getObjectRequest, scraper);
                // Closing the object releases its content stream and HTTP connection.
                try (S3Object s3Object = s3Client.getObject(getObjectRequest)) {
                    content = readContent(s3Object.getObjectContent(), type, fileName);
                }
            } catch (Exception e) {
				throw new PluginException(String.format("Cannot read file '%s' from S3 bucket '%s'", fileName, parentPlugin.getBucket()), e);
			}
		}
		return new NodeVariable(content);
	}

    private void addEncryptionIfRequired(GetObjectRequest request, Scraper scraper) {
        String decryptionKeyValue = evaluateAttribute(DECRYPTION_KEY_ATTRIBUTE, scraper);
        // A blank attribute means no key; an invalid one throws, and the catch in executePlugin
        // wraps it like any other failure.
        Optional<String> decryptionKey = S3EncryptionUtils.getValidEncryptionKeyFromOptionalAttribute(DECRYPTION_KEY_ATTRIBUTE, decryptionKeyValue);
        decryptionKey.ifPresent(k -> request.withSSECustomerKey(new SSECustomerKey(k)));
    }

    private String evaluateType(Scraper scraper) {
		// Type defaults to auto.
		String value = CommonUtil.nvl(evaluateAttribute(TYPE_ATTRIBUTE, scraper), AUTO);
		if (TYPES.contains(value)) {
			return value;
		} else {
			throw new IllegalArgumentException("type attribute of <s3-get> plugin can only be " + STRING + ", " + BINARY + " or " + AUTO + ", but was: '" + value + "'");
		}
	}

	/**
	 * Reads the stream according to type. String mode uses IOUtils.toString without a charset, so
	 * the platform default encoding decodes the bytes. Binary mode returns the raw bytes.
	 */
	static Object readContent(InputStream objectInputStream, String type, String fileName) throws PluginException {
		try {
			Object content = null;
			switch (type) {
			case STRING:
				return IOUtils.toString(objectInputStream);
			case BINARY:
				return IOUtils.toByteArray(objectInputStream);
			case AUTO:
				try {
					// The content is read once into memory so it can be both tested and converted.
					final byte[] bytes = IOUtils.toByteArray(objectInputStream);
					content = bytes;
					final InputStream inputStream = new ByteArrayInputStream(bytes);
					// isText consumes and closes the stream it is given, so it gets its own copy
					// over the same bytes.
					final boolean isText = isText(new ByteArrayInputStream(bytes));
					logger.trace("File successfully read. Determined text content : {}. Closing...", isText);
					if (isText) {
						inputStream.reset();
						content = IOUtils.toString(inputStream);
					}
				} catch (IOException e) {
					logger.error("Can not read the content from {}", fileName, e);
				}
				break;
			default:
				// Reached only by callers that pass a type outside TYPES, since evaluateType
				// rejects such values first.
				throw new IllegalArgumentException("illegal type attribute: " + type);
			}
			return content;
		} catch (IOException e) {
			// Read failures in string and binary modes become a PluginException with
			// FAILED_READING_MSG.
			throw new PluginException(FAILED_READING_MSG, e);
		}
	}

	/**
	 * Checks if provided {@link InputStream} is plain text or not
	 *
	 * @param inputStream
	 *            {@link InputStream} to check
	 * @return true if provided {@link InputStream} represents plain text
	 */
	@SuppressWarnings("cast")
	protected static boolean isText(InputStream inputStream) {
		// stays false unless at least one Basic Latin or Greek character was accepted
		boolean result = false;
		try {
			int c;
			// Reads byte by byte, so c ranges over 0 to 255. Bytes outside the Basic Latin block
			// leave result unchanged; within it, tab, line feed, vertical tab, carriage return and
			// 0x20-0x7E mark text, and any other control byte ends the scan as binary. "Hi\n"
			// gives true, "A\0B" gives false, and an empty stream stays false.
			while ((c = inputStream.read()) != -1) {
				UnicodeBlock block = UnicodeBlock.of(c);
				if (block == UnicodeBlock.BASIC_LATIN || block == UnicodeBlock.GREEK) {
					if (((c == 0x09) || (c == 0x0A) || (c == 0x0B) || (c == 0x0D) || ((c >= 0x20) && (c <= 0x7E)))) {
						result = true;
					} else if (((c >= 0xA0) && (c <= 0xff)) || (c == 0x99)) {
						result = true;
					} else if (((c >= 0x384) && (c <= 0x3FB)) || (c == 0x374) || (c == 0x375) || (c == 0x37A) || (c == 0x37E)) {
						result = true;
					} else {
						result = false;
						break;
					}
				}
			}
		} catch (IOException ex) {
			// On a read error the result reached so far is returned.
			logger.error("Can not read input stream", ex);
		} finally {
			if (inputStream != null) {
				try {
					// Closes the caller's stream in every case.
					inputStream.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
		return result;
	}
}
