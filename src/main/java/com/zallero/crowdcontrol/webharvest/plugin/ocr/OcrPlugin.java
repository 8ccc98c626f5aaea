/*
 * Web-Harvest plugin that runs one OCR job against a remote API and returns the task data plus the
 * downloaded results as a node variable. executePlugin builds a config and an OcrClient from
 * attributes and scraper-context properties, then runs its body, where nested ocr-image and
 * ocr-pattern elements call back into submitImageLazily and setPattern. With one image, the image
 * is posted through processImage. With several, each earlier image is submitted to one task as the
 * next arrives, and the last goes through processDocument. Either way the task is polled until
 * complete and each export format is downloaded, and an instance may run only once.
 */
package com.zallero.crowdcontrol.webharvest.plugin.ocr;

import com.zallero.crowdcontrol.webharvest.plugin.MachinePlugin;
import com.zallero.crowdcontrol.webharvest.plugin.PluginExecutionLoggable;
import com.zallero.crowdcontrol.webharvest.plugin.ocr.impl.OcrClient;
import com.zallero.crowdcontrol.webharvest.plugin.ocr.impl.OcrException;
import com.zallero.crowdcontrol.webharvest.plugin.ocr.impl.OcrPluginConfig;
import com.zallero.crowdcontrol.webharvest.plugin.ocr.impl.OcrTask;
import com.zallero.crowdcontrol.webharvest.plugin.ocr.impl.OcrTaskResponse;
import com.zallero.crowdcontrol.webharvest.util.WebHarvestUtil;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.dorsadex.util.jwt.JwtService;
import com.dorsadex.utils.test.ContractUtils;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.WebHarvestPlugin;
import org.webharvest.runtime.variables.NodeVariable;
import org.webharvest.runtime.variables.Variable;

/**
 * Main OCR plugin class.
 *
 */
@MachinePlugin
public class OcrPlugin extends WebHarvestPlugin implements PluginExecutionLoggable {
    private static final Logger logger = LoggerFactory.getLogger(OcrPlugin.class);

    private static final String OCR_PLUGIN = "ocr";

    /**
     * Passed to toArray only to fix the element type; its zero length makes toArray allocate a new
     * array of the needed size.
     */
    public static final String[] EMPTY_STRING_ARRAY = {};

    public static final String MISSING_IMAGE_MSG =
        "an image should have been passed for OCR using <" + OcrImagePlugin.OCR_IMAGE_PLUGIN + "> plugin, but it was not";

    public static final String TWICE_EVAL_MSG = "<" + OCR_PLUGIN + "> instance unexpectedly appears to be evaluated twice";

    public static final String MISSING_TASK_ID_MSG = "previous response unexpectedly does not have <task>: %s";

    /**
     * Attributes accepted on the element: those forwarded to the API as parameters, followed by
     * those the plugin consumes itself.
     */
    public static final List<String> VALID_ATTRIBUTES =
            ImmutableList.<String>builder().addAll(OcrAttributes.API_PARAM_ATTRS).addAll(OcrAttributes.NON_PARAM_ATTRS).build();

    // this variables are used from OCR plugin
    private OcrClient client;
    private OcrPluginConfig config;

    /**
     * Counts executePlugin calls, because image, pattern and submitResponse are never reset
     * between runs.
     */
    private int executeTimes;
    /**
     * Most recent image from ocr-image, held back until the next image arrives or the body
     * finishes.
     */
    private byte[] image;
    private byte[] pattern;
    /**
     * Response to the last submitImage call, carrying the task id that ties later images to the
     * same task; it stays null while at most one image has arrived.
     */
    private OcrTaskResponse submitResponse;


    @Override
    public String getName() {
        return OCR_PLUGIN;
    }

    public String[] getValidAttributes() {
        return VALID_ATTRIBUTES.toArray(EMPTY_STRING_ARRAY);
    }

    public Class[] getDependantProcessors() {
        return new Class[] { OcrImagePlugin.class, OcrPatternPlugin.class };
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
        Instant start = Instant.now();
        logger.debug("<ocr> plugin: begin");

        try {
            // Post-increment: the first call sees 0 and passes, and any later call sees a positive
            // count and fails.
            ContractUtils.assertState(this.executeTimes++ == 0, TWICE_EVAL_MSG);
            // Client and config must exist before the body runs, because submitImageLazily uses
            // this.client.
            setContext(getAttributes(), scraper);

            Map<String, String> params = convertAttributesToParameters(scraper);

            // The body's own value is discarded; nested plugins deliver their data through the
            // fields instead.
            executeBody(scraper, context);
            ContractUtils.assertState(this.image != null, MISSING_IMAGE_MSG);

            OcrResult result;
            // A stored submit response means at least two images arrived, so the task-based
            // multi-image path is taken.
            if (this.submitResponse != null) {
                result = processDocument(this.config, this.client, this.image, this.pattern, params, this.submitResponse);
            } else {
                result = processImage(this.config, this.client, this.image, this.pattern, params);
            }

            logger.debug("<ocr> plugin: complete");
            logPluginSuccessExecution(context, start);
            return new NodeVariable(result);
        } catch (RuntimeException e) {
            logPluginFailExecution(context, start);
            logger.error("<ocr> plugin: fail: " + e.getMessage());
            throw e;
        }
    }

    @SuppressWarnings("unchecked")
    private void setContext(Map<String, String> attributes, Scraper scraper) {
        // These context properties are passed to evaluateAttributeAsInteger as fallbacks for the
        // two polling attributes.
        Integer pollingInterval = WebHarvestUtil.getTypedPropertyValue(scraper.getContext(),
            "ocrPoolingInterval");

        Integer timeoutInterval = WebHarvestUtil.getTypedPropertyValue(scraper.getContext(),
            "ocrTimeoutInterval");

        // The constructor takes the timeout first and the interval second.
        this.config = new OcrPluginConfig(
            evaluateAttributeAsInteger("completion-polling-timeout-seconds", timeoutInterval, scraper),
            evaluateAttributeAsInteger("completion-polling-interval-seconds", pollingInterval, scraper)
        );

        // The attribute's presence, not its value, decides whether it overrides the ocrApiUrl
        // context property.
        String baseApiUrl = attributes.containsKey("api-base-url") ?
                evaluateAttribute("api-base-url", scraper)
                : WebHarvestUtil.getTypedPropertyValue(scraper.getContext(), "ocrApiUrl");

        JwtService jwtService =
            WebHarvestUtil.getTypedPropertyValue(scraper.getContext(), "jwtService");

        // Unboxed into OcrClient's int parameter, so a missing property throws
        // NullPointerException at construction.
        Integer tokenReusePeriod = WebHarvestUtil.getTypedPropertyValue(scraper.getContext(),
            "jwtTokenReusePeriod");


        // Defaults to false, which makes OcrClient send processDocument as a multipart POST.
        boolean useGetProcessDocumentMethod = evaluateAttributeAsBoolean(
                "use-get-process-document-method",
                false,
                scraper);

        this.client = new OcrClient(
                jwtService,
                baseApiUrl,
                useGetProcessDocumentMethod,
                tokenReusePeriod);

    }

    /**
     * Keeps images one step behind. When a new image arrives, the held one is uploaded with
     * submitImage using the task id from the prior response (none for the first), and then the new
     * image takes its place. Example: images A, B, C give submitImage(A) with no task id, then
     * submitImage(B) with A's task id, and C is left for processDocument.
     */
    void submitImageLazily(byte[] image) {
        if (this.image != null) {
            this.submitResponse = submitImage(this.client, this.image, this.submitResponse);
            // Stops at once when the server returns no task id, since every later upload depends
            // on it.
            validateResponse(this.submitResponse, "submitImage");
        }
        this.image = image;
    }

    public void setPattern(byte[] pattern) {
        this.pattern = pattern;
    }

    /**
     * Keeps only attributes in API_PARAM_ATTRS, renames each through ATTRS_TO_PARAMS and evaluates
     * it against the scraper; the returned map is mutable and keeps attribute order.
     */
    Map<String, String> convertAttributesToParameters(Scraper scraper) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : getAttributes().entrySet()) {
            if (OcrAttributes.API_PARAM_ATTRS.contains(entry.getKey())) {
                result.put(OcrAttributes.ATTRS_TO_PARAMS.get(entry.getKey()), evaluateAttribute(entry.getKey(), scraper));
            }
        }
        return result;
    }

    /**
     * Single-image path: the image goes as part file, and the pattern, if any, as part pattern, in
     * one multipart call together with params.
     */
    private static OcrResult processImage(OcrPluginConfig config, OcrClient client, byte[] image, byte[] pattern,
        Map<String, String> params) {
        final String[] exportFormats = extractExportFormats(params);

        Map<String, byte[]> binaryUploads = Maps.newHashMap();
        binaryUploads.put("file", image);
        if (pattern != null) {
            binaryUploads.put("pattern", pattern);
        }

        OcrTaskResponse response = client.processImage(binaryUploads, params);

        validateResponse(response, "processImage");

        return downloadResults(config, client, exportFormats, response);
    }

    private static void validateResponse(OcrTaskResponse response, String resource) {
        if (getTaskId(response) == null) {
            throw new OcrException("response to " + resource + " is missing taskId: " + response);
        }
    }

    /**
     * Multi-image path: uploads the last held image to the existing task, attaches the pattern if
     * present, then starts processing with taskId added to params.
     */
    private static OcrResult processDocument(OcrPluginConfig config, OcrClient client, byte[] image, byte[] pattern,
            Map<String, String> params, OcrTaskResponse prevResponse) {
        final String taskId = getTaskId(prevResponse);
        ContractUtils.assertState(taskId != null, MISSING_TASK_ID_MSG, prevResponse);

        // Checked before any upload, so an unsupported parameter fails without sending the last
        // image.
        validateProcessDocumentParams(params);
        final String[] exportFormats = extractExportFormats(params);

        submitImage(client, image, prevResponse);
        if (pattern != null) {
            client.submitPattern(Objects.requireNonNull(taskId), pattern);
        }

        // Added in place to the mutable map from convertAttributesToParameters.
        params.put("taskId", taskId);
        OcrTaskResponse response = client.processDocument(params);
        return downloadResults(config, client, exportFormats, response);
    }

    private static void validateProcessDocumentParams(Map<String, String> params) {
        final String msg = "%s is not supported for multiple input images";
        ContractUtils.assertArgument(!params.containsKey("originalText"), msg, OcrAttributes.ORIGINAL_TEXT_ATTR);
        ContractUtils.assertArgument(!params.containsKey("dictionary"), msg, OcrAttributes.DICTIONARY_ATTR);
    }

    private static OcrTaskResponse submitImage(OcrClient client, byte[] image, OcrTaskResponse prevResponse) {
        return client.submitImage(getTaskId(prevResponse), image);
    }

    /**
     * Polls until completion, then downloads one file per export format, pairing the i-th format
     * name with the i-th result URL getter. Example: exportFormat "txt,xml" stores getter 0's
     * download under txt and getter 1's under xml.
     */
    private static OcrResult downloadResults(OcrPluginConfig config, OcrClient client, String[] exportFormats, OcrTaskResponse response) {
        OcrTaskResponse completedResponse =
            client.waitCompletion(response, config.getCompletionPollingTimeoutSeconds(), config.getCompletionPollingIntervalSeconds());

        Map<String, byte[]> results = new LinkedHashMap<>(exportFormats.length);

        for (int i = 0; i < exportFormats.length; i++) {
            results.put(exportFormats[i], client.download(OcrTask.RESULT_URL_GETTERS.get(i).apply(completedResponse.getTask())));
        }

        return makeOcrResult(completedResponse, results);
    }

    /**
     * Copies the task fields into a fresh OcrResult and exposes the downloads as a read-only map.
     */
    private static OcrResult makeOcrResult(OcrTaskResponse response, Map<String, byte[]> results) {
        OcrResult result = new OcrResult();
        result.copy(response.getTask());
        result.setResults(Collections.unmodifiableMap(results));
        return result;
    }

    /**
     * Splits the comma-separated exportFormat parameter, with txt as the default. String.split
     * drops trailing empty strings, so "," yields zero formats and fails the first check, while
     * "txt,pdf" yields 2. The upper bound of 3 also caps the getter index used in downloadResults
     * at 2.
     */
    private static String[] extractExportFormats(Map<String, String> params) {
        String[] exportFormats = params.getOrDefault("exportFormat", "txt").split(",");
        ContractUtils.assertArgument(1 <= exportFormats.length, "at least 1 export format should be specified");
        ContractUtils.assertArgument(exportFormats.length <= 3, "no more than 3 export formats can be specified");
        return exportFormats;
    }

    /**
     * Null-safe at both levels, so a missing response or task gives null instead of throwing.
     */
    private static String getTaskId(OcrTaskResponse response) {
        return response != null && response.getTask() != null ? response.getTask().getId() : null;
    }

}
