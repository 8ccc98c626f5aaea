/*
 * Web-Harvest plugin registered as task-start that gathers its attributes into a task-creation
 * request and posts it through CreateTaskClient, returning the remote response body as the
 * plugin's result. executePlugin first builds the DTO from evaluated attributes plus the caller's
 * credentials taken from the scraper context. It then calls the service with connection properties
 * derived from the same context. Failures are mapped to PluginException: a non-2xx response
 * reports the campaign UUID, status and message, and a client error is reparsed for a detailed
 * server message when possible.
 */
package com.zallero.crowdcontrol.webharvest.plugin.task;

import com.zallero.crowdcontrol.webharvest.connection.BaseRestErrorResponse;
import com.zallero.crowdcontrol.webharvest.util.WebHarvestUtil;
import com.zallero.crowdcontrol.webharvest.web.WebServiceConnectionProperties;
import com.google.gson.Gson;
import com.dorsadex.utils.security.Credentials;

import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.HttpClientErrorException;
import org.webharvest.exception.PluginException;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.WebHarvestPlugin;
import org.webharvest.runtime.variables.NodeVariable;
import org.webharvest.runtime.variables.Variable;

public class TaskStartPlugin extends WebHarvestPlugin {
    private static final Logger logger = LoggerFactory.getLogger(TaskStartPlugin.class);

    /**
     * Attribute names as written in the scraper configuration; only campaign-uuid and main-data
     * are required, and the typed optional ones stay null in the request when omitted.
     */
    private static final String ATTRIBUTE_CAMPAIGN_UUID = "campaign-uuid";
    private static final String ATTRIBUTE_MAIN_DATA = "main-data";
    private static final String ATTRIBUTE_WORKFORCE_UUID = "workforce-uuid";
    private static final String ATTRIBUTE_QUALIFICATION_RUN = "qualification-run";
    private static final String ATTRIBUTE_QUALIFICATION_TRAINING = "qualification-training";
    private static final String ATTRIBUTE_FILE_SEPARATOR = "file-separator";
    private static final String ATTRIBUTE_BLOCK_SIZE = "block-size";
    private static final String ATTRIBUTE_SKIP_BAD_LINES = "skip-bad-lines";
    private static final String ATTRIBUTE_TASK_DISPLAY_PRIORITY = "task-display-priority";
    private static final String ATTRIBUTE_DUE_DATE = "due-date";
    private static final String ATTRIBUTE_USE_GOLD_BUCKET = "use-gold-bucket";
    private static final String ATTRIBUTE_GOLD_RUN = "gold-run";
    private static final String ATTRIBUTE_GOLD_DATA = "gold-data";
    private static final String ATTRIBUTE_GOLD_PERCENTAGE = "gold-percentage";
    private static final String ATTRIBUTE_GOLD_BUCKET_REPEATED = "gold-bucket-repeated";
    private static final String ATTRIBUTE_GOLD_BUCKET_BLOCK_SIZE = "gold-bucket-block-size";
    private static final String ATTRIBUTE_GOLD_REPEATED = "gold-repeated";
    private static final String ATTRIBUTE_ENCODING = "encoding";
    private static final String ATTRIBUTE_TAGS = "tags";
    private static final String ATTRIBUTE_EXPIRATION_DATA = "expiration-data";
    private static final String ATTRIBUTE_CUSTOM_ATTRIBUTES = "custom-attributes";
    private static final String ATTRIBUTE_STREAM_TYPE = "stream-type";
    private static final String ATTRIBUTE_STREAM_VALUE = "stream-value";
    private static final String ATTRIBUTE_STREAM_THRESHOLD = "stream-threshold";
    private static final String ATTRIBUTE_AUTOMATION_TRAINING = "automation-training";

    /**
     * Shared Gson instance, used only to parse error bodies; Gson instances are thread-safe for
     * this use.
     */
    private static final Gson GSON = new Gson();

    @Override
    public String getName() {
        return "task-start";
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[]{ATTRIBUTE_CAMPAIGN_UUID, ATTRIBUTE_MAIN_DATA};
    }

    @Override
    public String[] getValidAttributes() {
        // Every attribute that buildCreateTaskDTO evaluates is listed here, so adding a request
        // field means extending both this array and the builder.
        return new String[]{
                ATTRIBUTE_CAMPAIGN_UUID,
                ATTRIBUTE_MAIN_DATA,
                ATTRIBUTE_STREAM_TYPE,
                ATTRIBUTE_STREAM_VALUE,
                ATTRIBUTE_STREAM_THRESHOLD,
                ATTRIBUTE_WORKFORCE_UUID,
                ATTRIBUTE_QUALIFICATION_RUN,
                ATTRIBUTE_QUALIFICATION_TRAINING,
                ATTRIBUTE_FILE_SEPARATOR,
                ATTRIBUTE_BLOCK_SIZE,
                ATTRIBUTE_SKIP_BAD_LINES,
                ATTRIBUTE_TASK_DISPLAY_PRIORITY,
                ATTRIBUTE_DUE_DATE,
                ATTRIBUTE_USE_GOLD_BUCKET,
                ATTRIBUTE_GOLD_RUN,
                ATTRIBUTE_GOLD_DATA,
                ATTRIBUTE_GOLD_PERCENTAGE,
                ATTRIBUTE_GOLD_BUCKET_REPEATED,
                ATTRIBUTE_GOLD_BUCKET_BLOCK_SIZE,
                ATTRIBUTE_GOLD_REPEATED,
                ATTRIBUTE_ENCODING,
                ATTRIBUTE_TAGS,
                ATTRIBUTE_EXPIRATION_DATA,
                ATTRIBUTE_CUSTOM_ATTRIBUTES,
                ATTRIBUTE_AUTOMATION_TRAINING
        };
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
        logger.debug("Executing TaskStartPlugin...");

        // The request is built before the try block, so attribute-evaluation errors propagate as
        // they are rather than being mapped below; the request is also needed in the first catch
        // for its campaign UUID.
        CreateTaskDTO request = buildCreateTaskDTO(scraper, context);
        logger.debug("Start task request : {}", request);

        try {
            String responseBody = callRemoteService(context, request);
            logger.debug("TaskStartPlugin response: {}", responseBody);
            // The response body string, as received, becomes the plugin's output variable.
            return new NodeVariable(responseBody);
        } catch (CreateTaskClientException ctce) {
            // Built from the campaign UUID, the status text the client recorded and the
            // exception's message; the original exception is not attached as a cause.
            throw new PluginException(String.format("Failed to start run for campaignUuid = %s, response code = %s, response = %s",
                    request.getCampaignUuid(), ctce.getResponseCode(), ctce.getMessage()));
        } catch (HttpClientErrorException e) {
            // Client errors raised by the template come here; other runtime exceptions from the
            // call are not caught and propagate unchanged.
            throw convertToExceptionWithReasonMessage(e);
        }
    }

    /**
     * Gets HttpClientErrorException, parses response body, looks for detailedMessage field and returns exception with its value as message
     * Returns original exception in case of failure
     *
     * @param originalException exception received from the remote call
     * @return exception to rethrow
     */
    private RuntimeException convertToExceptionWithReasonMessage(final HttpClientErrorException originalException) {
        // Any failure while reading or parsing the body falls to the catch below, which keeps the
        // original exception so a parsing problem never hides the real error.
        try {
            final String responseBody = originalException.getResponseBodyAsString();
            final BaseRestErrorResponse error = GSON.fromJson(responseBody, BaseRestErrorResponse.class);
            // Gson returns null for an empty body, leaving nothing to extract a reason from.
            if (error == null) {
                return originalException;
            }

            // A null detail is concatenated as the word null inside the quotes.
            return new PluginException("Failed to start task : \"" + error.getDetailedMessage() + "\"");
        } catch (Exception e) {
            logger.debug("Failed to guess reason: '{}'. So using original exception", e.getMessage());
        }
        return originalException;
    }

    private String callRemoteService(final ScraperContext context, final CreateTaskDTO request) throws CreateTaskClientException {
        // Connection properties are derived from the scraper context on each call, so a new client
        // is built for every plugin execution.
        final WebServiceConnectionProperties connectionProperties = WebHarvestUtil.createBaseConnectionProperties(context);
        CreateTaskClient client = CreateTaskClient.newClient(connectionProperties);
        return client.callStartTask(request);
    }

    /**
     * Copies each attribute into the DTO: plain strings pass straight through, typed ones go
     * through the nullable helpers so absent attributes stay null, and the two data payloads are
     * Base64-encoded. Author and tenant come from the context's credentials, not from attributes.
     */
    private CreateTaskDTO buildCreateTaskDTO(Scraper scraper, ScraperContext context) {
        CreateTaskDTO createTaskDTO = new CreateTaskDTO();
        createTaskDTO.setCampaignUuid(evaluateAttribute(ATTRIBUTE_CAMPAIGN_UUID, scraper));
        final String mainData = evaluateAttribute(ATTRIBUTE_MAIN_DATA, scraper);
        if (mainData != null) {
            // getBytes uses the platform default charset, so the bytes for non-ASCII text depend
            // on the JVM's settings; for example abc encodes to YWJj.
            final String encodedMainData = Base64.getEncoder().encodeToString(mainData.getBytes());
            createTaskDTO.setMainData(encodedMainData);
        }
        createTaskDTO.setQualificationRun(evaluateNullableAttributeAsBoolean(ATTRIBUTE_QUALIFICATION_RUN, scraper));
        createTaskDTO.setQualificationTraining(evaluateNullableAttributeAsBoolean(ATTRIBUTE_QUALIFICATION_TRAINING, scraper));
        createTaskDTO.setFileSeparator(evaluateAttribute(ATTRIBUTE_FILE_SEPARATOR, scraper));
        createTaskDTO.setBlockSize(evaluateNullableAttributeAsInteger(ATTRIBUTE_BLOCK_SIZE, scraper));
        createTaskDTO.setSkipBadLines(evaluateNullableAttributeAsBoolean(ATTRIBUTE_SKIP_BAD_LINES, scraper));
        createTaskDTO.setDueDateString(evaluateAttribute(ATTRIBUTE_DUE_DATE, scraper));
        createTaskDTO.setTaskDisplayPriority(evaluateAttribute(ATTRIBUTE_TASK_DISPLAY_PRIORITY, scraper));
        createTaskDTO.setUseGoldBucket(evaluateNullableAttributeAsBoolean(ATTRIBUTE_USE_GOLD_BUCKET, scraper));
        createTaskDTO.setGoldRun(evaluateNullableAttributeAsBoolean(ATTRIBUTE_GOLD_RUN, scraper));
        final String goldData = evaluateAttribute(ATTRIBUTE_GOLD_DATA, scraper);
        if (goldData != null) {
            // Same encoding as the main data: default-charset bytes turned into standard Base64
            // with padding.
            final String encodedGoldData = Base64.getEncoder().encodeToString(goldData.getBytes());
            createTaskDTO.setGoldData(encodedGoldData);
        }
        createTaskDTO.setGoldPercentage(evaluateNullableAttributeAsDouble(ATTRIBUTE_GOLD_PERCENTAGE, scraper));
        createTaskDTO.setGoldBucketRepeated(evaluateNullableAttributeAsBoolean(ATTRIBUTE_GOLD_BUCKET_REPEATED, scraper));
        createTaskDTO.setGoldBucketBlockSize(evaluateNullableAttributeAsInteger(ATTRIBUTE_GOLD_BUCKET_BLOCK_SIZE, scraper));
        createTaskDTO.setGoldRepeated(evaluateNullableAttributeAsBoolean(ATTRIBUTE_GOLD_REPEATED, scraper));
        createTaskDTO.setEncoding(evaluateAttribute(ATTRIBUTE_ENCODING, scraper));
        createTaskDTO.setTags(evaluateAttribute(ATTRIBUTE_TAGS, scraper));
        createTaskDTO.setExpirationData(evaluateAttribute(ATTRIBUTE_EXPIRATION_DATA, scraper));
        createTaskDTO.setCustomAttributes(evaluateAttribute(ATTRIBUTE_CUSTOM_ATTRIBUTES, scraper));
        createTaskDTO.setStreamType(evaluateAttribute(ATTRIBUTE_STREAM_TYPE, scraper));
        createTaskDTO.setStreamValue(evaluateAttribute(ATTRIBUTE_STREAM_VALUE, scraper));
        createTaskDTO.setStreamThreshold(evaluateAttribute(ATTRIBUTE_STREAM_THRESHOLD, scraper));
        createTaskDTO.setAutomationTraining(evaluateNullableAttributeAsBoolean(ATTRIBUTE_AUTOMATION_TRAINING, scraper));

        // The getters are called without a null check, so the context must supply credentials.
        final Credentials credentials = WebHarvestUtil.getUserCredentials(context);
        createTaskDTO.setAuthor(credentials.getUsername());
        createTaskDTO.setTenantId(credentials.getTenantId());

        return createTaskDTO;
    }

    /**
     * Keeps absent distinct from false: the attribute is evaluated once to test presence, and
     * again through the typed helper with default false only when present.
     */
    private Boolean evaluateNullableAttributeAsBoolean(final String attributeName, final Scraper scraper) {
        final String stringValue = evaluateAttribute(attributeName, scraper);
        if (stringValue != null) {
            return evaluateAttributeAsBoolean(attributeName, false, scraper);
        }
        return null;
    }

    /**
     * Same pattern for integers; the default 0 is passed only to the typed helper once the
     * attribute is known to be present.
     */
    private Integer evaluateNullableAttributeAsInteger(final String attributeName, final Scraper scraper) {
        final String stringValue = evaluateAttribute(attributeName, scraper);
        if (stringValue != null) {
            return evaluateAttributeAsInteger(attributeName, 0, scraper);
        }
        return null;
    }

    /**
     * Same pattern for doubles: for example, an absent gold-percentage gives null, while a present
     * value is parsed by the helper with 0.0 passed as its default.
     */
    private Double evaluateNullableAttributeAsDouble(final String attributeName, final Scraper scraper) {
        final String stringValue = evaluateAttribute(attributeName, scraper);
        if (stringValue != null) {
            return evaluateAttributeAsDouble(attributeName, 0d, scraper);
        }
        return null;
    }
}
