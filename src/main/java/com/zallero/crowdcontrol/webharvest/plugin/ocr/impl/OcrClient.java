/*
 * REST client for the OCR API, built on a shared Spring RestTemplate. Each call adds a bearer
 * token from JwtCache and asks for XML, resolves its path against apiBaseUrl, and maps the reply
 * body to OcrTaskResponse. OcrPlugin uses processImage for one image, or submitImage,
 * submitPattern and processDocument for a multi-image task. Then waitCompletion polls
 * getTaskStatus until the task completes, fails or times out, and download fetches the result
 * files as raw bytes.
 */
package com.zallero.crowdcontrol.webharvest.plugin.ocr.impl;

import com.dorsadex.util.jwt.JwtService;
import com.dorsadex.utils.net.UriUtils;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * OCR API client.
 *
 */
public class OcrClient {
    private static final Logger logger = LoggerFactory.getLogger(OcrClient.class);

    public static final String BEARER_PREFIX = "Bearer ";
    public static final String AUTHORIZATION_HEADER = "Authorization";
    public static final String OCR_CLIENT_JWT_SUBJECT = "OCR_CLIENT_JWT_SUBJECT";

    public static final String PROCESS_IMAGE_PATH = "/v2/cloud/processImage";
    public static final String SUBMIT_IMAGE_PATH = "/v2/cloud/submitImage";
    public static final String SUBMIT_PATTERN_PATH = "/v2/cloud/submitPattern";
    public static final String PROCESS_DOCUMENT_PATH = "/v2/cloud/processDocument";
    public static final String GET_TASK_STATUS = "/v2/cloud/getTaskStatus";

    /**
     * Raw status strings of the failed states, compared on each poll against the task's status
     * text.
     */
    private static final List<String> FAILED_STATUS_VALUES = OcrClientUtils.mapToImmutableList(OcrStatus.FAILED_STATUSES, OcrStatus::getStatus);
    private static final String POST_LOG_TEXT = "before POST {}";
    private static final String GET_LOG_TEXT = "before GET {}";

    static final String INTERRUPTED_WAITING_MSG = "was interrupted while waiting for getTaskStatus";
    static final String TASK_TAG_MISSING_MSG = "unexpected response from OCR: <task> element is missing";
    static final String TASK_FAILED_MSG = "OCR task has failed";
    static final String WAITING_TIMEOUT_MSG = "timeout while waiting for OCR completion";

    private final String apiBaseUrl;
    private final boolean useGetProcessDocumentMethod;
    private final RestTemplate restTemplate;
    private final JwtCache jwtCache;

    public OcrClient(JwtService jwtService, String apiBaseUrl, boolean useGetProcessDocumentMethod, int tokenReusePeriodMinutes) {
        // Converts minutes to milliseconds for JwtCache; for example, 5 becomes 300000.
        this.jwtCache = new JwtCache(jwtService, TimeUnit.MINUTES.toMillis(tokenReusePeriodMinutes), OCR_CLIENT_JWT_SUBJECT);
        this.restTemplate = OcrRestTemplateProvider.getInstance().getOcrRestTemplate();
        this.apiBaseUrl = apiBaseUrl;
        this.useGetProcessDocumentMethod = useGetProcessDocumentMethod;
    }


    /**
     * Sleeps before each poll, so at least one interval passes before the first status check. Each
     * pass either returns on COMPLETED or throws through Waiting.fail on interruption, a missing
     * task, a null or failed status, or a timeout. Example: interval 5 and timeout 30 give polls
     * at about 5, 10, and so on up to 35 seconds, when elapsed time first exceeds 30 and the call
     * throws.
     */
    public OcrTaskResponse waitCompletion(OcrTaskResponse response, int pollingTimeoutSeconds, int pollingIntervalSeconds) {
        if (response.getTask() == null || response.getTask().getId() == null) {
            throw new OcrException("cannot retrieve task Id from preceding processImage or processDocument");
        }

        Waiting waiting = new Waiting();
        waiting.taskId = response.getTask().getId();
        // Seeded before the loop, so toString has a task to report if the first sleep is
        // interrupted.
        waiting.task = response.getTask();

        long start = OcrSystemFacade.INSTANCE.currentTimeMillis();
        while (true) {
            try {
                OcrSystemFacade.INSTANCE.sleep(TimeUnit.SECONDS.toMillis(pollingIntervalSeconds));
            } catch (InterruptedException e) {
                // Restores the interrupt status for the callers.
                Thread.currentThread().interrupt();
                // fail throws, so an interrupted wait ends the loop here.
                waiting.fail(INTERRUPTED_WAITING_MSG, e);
            }

            waiting.tries++;

            OcrTaskResponse taskResponse = getTaskStatus(waiting.taskId);

            if (taskResponse.getTask() == null) {
                waiting.fail(TASK_TAG_MISSING_MSG, null);
            }

            waiting.task = taskResponse.getTask();

            if (OcrStatus.COMPLETED.is(waiting.task.getStatus())) {
                return taskResponse;
            }

            // Timeout is checked after status, so a task that completes on the last poll is still
            // returned.
            if (waiting.task.getStatus() == null || FAILED_STATUS_VALUES.contains(waiting.task.getStatus())) {
                waiting.fail(TASK_FAILED_MSG, null);
            }

            if (OcrSystemFacade.INSTANCE.currentTimeMillis() - start > TimeUnit.SECONDS.toMillis(pollingTimeoutSeconds)) {
                waiting.fail(WAITING_TIMEOUT_MSG, null);
            }

            logger.info("OCR task is not complete yet, will retry : {}", waiting);
        }
    }

    /**
     * Mutable POJO to store Waiting State
     */
    private static class Waiting {
        OcrTask task;
        String taskId;
        int tries = 0;

        /**
         * Always throws, with the cause attached when there is one.
         */
        void fail(String message, Throwable cause) {
            // The message carries the current task id, status, try count and server message.
            throw new OcrException(message + " : " + toString(), cause);
        }

        @Override
        public String toString() {
            // task is never null here: it is seeded from a checked response, and a null task in a
            // poll fails before replacing it.
            return "taskId=" + taskId +
                " status=" + task.getStatus() +
                " tries=" + tries +
                " message=" + task.getMessage();
        }
    }

    public OcrTaskResponse processImage(Map<String, byte[]> binaryUploads, Map<String, String> params) {

        LinkedMultiValueMap<String, Object> map = prepareParams(binaryUploads, params);

        HttpHeaders headers = prepareHeaders(MediaType.APPLICATION_XML);
        // Set after prepareHeaders, which sets only authorization and Accept.
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        String url = getPath(PROCESS_IMAGE_PATH);
        logger.debug(POST_LOG_TEXT, url);
        return restTemplate.postForEntity(url, new HttpEntity<>(map, headers), OcrTaskResponse.class).getBody();
    }

    public OcrTaskResponse submitImage(@Nullable String taskId, byte[] image) {
        LinkedMultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
        map.add("file", OcrClientUtils.makeByteArrayResource(image, "file.bin"));

        HttpHeaders headers = prepareHeaders(MediaType.APPLICATION_XML);
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        // The first upload of a task has no id, so the query parameter is left out.
        String url = taskId != null ?
            getPath(SUBMIT_IMAGE_PATH, "taskId", taskId)
            : getPath(SUBMIT_IMAGE_PATH);
        logger.debug(POST_LOG_TEXT, url);
        return restTemplate.postForEntity(url, new HttpEntity<>(map, headers), OcrTaskResponse.class).getBody();
    }

    public OcrTaskResponse submitPattern(@Nonnull String taskId, byte[] pattern) {
        LinkedMultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
        map.add("pattern", OcrClientUtils.makeByteArrayResource(pattern, "pattern.bin"));

        HttpHeaders headers = prepareHeaders(MediaType.APPLICATION_XML);
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        String url = getPath(SUBMIT_PATTERN_PATH, "taskId", taskId);
        logger.debug(POST_LOG_TEXT, url);
        return restTemplate.postForEntity(url, new HttpEntity<>(map, headers), OcrTaskResponse.class).getBody();
    }


    public OcrTaskResponse processDocument(Map<String, String> params) {

        HttpHeaders headers = prepareHeaders(MediaType.APPLICATION_XML);

        LinkedMultiValueMap<String, String> body = OcrClientUtils.toMultiValueMap(params);
        String url = getPath(PROCESS_DOCUMENT_PATH);

        // When enabled, params go in the query string of a GET; otherwise they form a multipart
        // POST body.
        if (useGetProcessDocumentMethod) {
            logger.debug(GET_LOG_TEXT, url);
            // Built as a URI, so the values are encoded once and not again as a template.
            URI urlForGetRequest = UriComponentsBuilder.fromUriString(url)
                    .queryParams(body)
                    .build()
                    .encode()
                    .toUri();
            return restTemplate.exchange(urlForGetRequest, HttpMethod.GET, new HttpEntity<>(headers), OcrTaskResponse.class)
                    .getBody();

        }
        logger.debug(POST_LOG_TEXT, url);
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return restTemplate.postForEntity(url, new HttpEntity<>(body, headers), OcrTaskResponse.class).getBody();
    }

    public OcrTaskResponse getTaskStatus(@Nonnull String taskId) {
        HttpHeaders headers = prepareHeaders(MediaType.APPLICATION_XML);
        String url = getPath(GET_TASK_STATUS, "taskId", taskId);
        logger.debug(GET_LOG_TEXT, url);
        return restTemplate
                .exchange(url, HttpMethod.GET, new HttpEntity<>(headers), OcrTaskResponse.class)
                .getBody();
    }

    /**
     * Takes a full URL from the completed task instead of a path under apiBaseUrl, but still sends
     * the bearer token.
     */
    public byte[] download(String url) {
        HttpHeaders headers = prepareHeaders(MediaType.APPLICATION_OCTET_STREAM);
        logger.debug(GET_LOG_TEXT, url);
        return restTemplate.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), byte[].class).getBody();
    }

    /**
     * Binary uploads are added as they are. Any param whose key is in MULTIPART_FOR_PROCESS_IMAGE
     * is sent as a file part named after the key, with filename key plus .txt; all other params go
     * as plain string fields.
     */
    static LinkedMultiValueMap<String, Object> prepareParams(Map<String, byte[]> binaryUploads, Map<String, String> params) {
        LinkedMultiValueMap<String, Object> map = new LinkedMultiValueMap<>();

        OcrClientUtils.putAll(binaryUploads, map);
        OcrClientUtils.putMapped(map, params,
            (k, v) -> OcrParams.MULTIPART_FOR_PROCESS_IMAGE.contains(k) ?
                OcrClientUtils.makeByteArrayResource(v, k + ".txt") : v
        );

        return map;
    }

    private HttpHeaders prepareHeaders(MediaType... acceptMediaTypes) {
        HttpHeaders headers = new HttpHeaders();
        // Runs for each request, so JwtCache can renew an expired token between polls.
        headers.set(AUTHORIZATION_HEADER, BEARER_PREFIX + jwtCache.getToken());
        headers.setAccept(Arrays.asList(acceptMediaTypes));
        return headers;
    }

    private String getPath(String path) {
        // A null or empty base URL fails before any request is sent.
        if (StringUtils.isEmpty(this.apiBaseUrl)) {
            throw new OcrException("Ocr api url is empty.");
        }

        return UriUtils.appendPath(this.apiBaseUrl, path);
    }

    private String getPath(String path, String paramName, String paramValue) {
        // Only the parameter value is encoded; the path and name are inserted as they are.
        return getPath(path) + '?' + paramName + '=' + OcrClientUtils.encode(paramValue);
    }
}
