/*
 * Checks a web address by issuing GET requests through WebHarvestHttpConnector, retrying up to a
 * configured number of attempts with a two-second pause between them. An attempt is valid when its
 * response has non-empty content and its status code is not in ERROR_CODES. The loop stops at the
 * first valid attempt or after the last allowed one. The returned UrlValidationResult carries that
 * last response and the number of attempts made.
 */
package com.zallero.crowdcontrol.webharvest.plugin.validation.url;

import com.zallero.crowdcontrol.webharvest.connection.WebHarvestHttpConnector;
import com.dorsadex.utils.ThreadUtils;
import com.dorsadex.utils.validator.web.UrlValidationResult;
import com.dorsadex.utils.validator.web.ValidationResponse;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webharvest.runtime.Scraper;

/**
 * Validates web URL
 *
 */
public class WebHarvestUrlValidator {

    private static final Logger logger = LoggerFactory.getLogger(WebHarvestUrlValidator.class);

    private static final int ATTEMPTS_DELAY_MS = 2 * 1000;

    /**
     * Values of zero or below still make one request, because the limit is checked only after each
     * request.
     */
    private int maxAttemptsCount;
    private static final int DEFAULT_MAX_ATTEMPTS_COUNT = 1;

    /**
     * Only 4xx codes are listed, so every 5xx code and any unlisted code passes the code check
     * when the content is non-empty.
     */
    private static final List<Integer> ERROR_CODES = Arrays.asList(400, 401, 402, 403, 404, 405, 406, 407, 408, 409, 410,
            411, 412, 413, 414, 415, 416, 417, 418, 422, 423, 424, 425, 426, 428, 429, 431, 444, 449, 450, 499);

    public WebHarvestUrlValidator() {
        this(DEFAULT_MAX_ATTEMPTS_COUNT);
    }

    public WebHarvestUrlValidator(int maxAttemptsCount) {
        this.maxAttemptsCount = maxAttemptsCount;
    }

    /**
     * Validates the web address using {@link WebHarvestHttpConnector#performGetHttpRequest(Scraper, String, Map)}
     *
     * @param scraper Webharvest scraper, with java script engine and connections
     * @param url     Address to validate
     * @param headers Request headers
     * @return Result of validation with response info
     */
    public UrlValidationResult validateWithResult(Scraper scraper, String url, Map<String, String> headers) {
        logger.info("Validating web address {}", url);

        return runValidation(scraper, url, headers);
    }

    private UrlValidationResult runValidation(Scraper scraper, String url, Map<String, String> headers) {
        ValidationResponse response = null;

        WebHarvestHttpConnector connector = new WebHarvestHttpConnector();

        // step is one ahead of the attempts made once the request returns. With maxAttemptsCount 3
        // and three failures, step becomes 2, 3 and then 4 > 3, and the result reports step-1 = 3
        // attempts.
        int step = 1;
        while (true) {
            response = connector.performGetHttpRequest(scraper, url, headers);
            step++;
            boolean lastAttemptIsValid = validateResponse(response);
            if (lastAttemptIsValid || step > maxAttemptsCount) {
                return new UrlValidationResult(lastAttemptIsValid, response, step-1);
            }
            // The step passed here is already incremented, so the interruption message names the
            // attempt about to be made.
            waitForSomeTime(url, step);
        }
    }



    private void waitForSomeTime(String webAddress, int step) {
        ThreadUtils.sleep(ATTEMPTS_DELAY_MS,
                webAddress + " Interrupted. Step: " + step);
    }

    private boolean validateResponse(ValidationResponse response) {
        boolean valid = isResponseContentValid(response);
        // The code check runs only when the content check passes.
        valid = valid && isResponseCodeValid(response);
        return valid;
    }

    private boolean isResponseCodeValid(ValidationResponse response) {
        return !ERROR_CODES.contains(response.getCode());
    }

    private boolean isResponseContentValid(ValidationResponse response) {
        // Null content and empty content both fail, whatever the status code.
        return response.getContent() != null && !response.getContent().equals("");
    }
}
