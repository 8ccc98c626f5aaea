package com.zallero.crowdcontrol.webharvest.connection;

import com.dorsadex.utils.validator.web.ValidationResponse;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.webharvest.exception.HttpException;
import org.webharvest.runtime.Scraper;

/**
 * HTTP requests made on behalf of a running bot. Redirects are followed; the JVM's proxy
 * settings apply.
 */
public class WebHarvestHttpConnector {

    /**
     * One client shared by every call and thread. HttpClient can send many requests at once and
     * reuses its connections.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

    /**
     * GETs the URL with the given headers (may be null) and returns the status code and the body
     * as text, whatever the code. A request that gets no response throws an HttpException.
     */
    public ValidationResponse performGetHttpRequest(Scraper scraper, String url, Map<String, String> headers) {
        // A malformed url throws IllegalArgumentException from URI.create here, not HttpException.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).GET();
        if (headers != null) {
            // Adds each entry as a header. A restricted name such as Host makes the builder throw
            // IllegalArgumentException.
            headers.forEach(request::header);
        }
        try {
            HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
            return new ValidationResponse(response.statusCode(), response.body());
        } catch (IOException e) {
            throw new HttpException("GET " + url + " failed", e);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again, so callers further up still see the interrupt.
            Thread.currentThread().interrupt();
            throw new HttpException("GET " + url + " interrupted", e);
        }
    }
}
