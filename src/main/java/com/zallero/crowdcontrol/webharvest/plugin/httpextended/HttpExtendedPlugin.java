package com.zallero.crowdcontrol.webharvest.plugin.httpextended;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.BufferingClientHttpRequestFactory;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.webharvest.exception.HttpException;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.WebHarvestPlugin;
import org.webharvest.runtime.variables.NodeVariable;
import org.webharvest.runtime.variables.Variable;
import org.webharvest.utils.CommonUtil;

/**
 * <p>Sends an HTTP request to the url with the method (GET when not given). Its body runs first, so
 *    the nested http-header-extended and http-param-extended plugins add the headers and
 *    parameters: a GET sends the parameters in the query string, other methods as a form, a
 *    multipart one when a parameter is a file. The result is the response body, as text when the
 *    response is text.</p>
 */
public class HttpExtendedPlugin extends WebHarvestPlugin {

    private static final String PLUGIN_NAME = "http-extended";
    private static final String URL_ATTRIBUTE = "url";
    private static final String METHOD_ATTRIBUTE = "method";

    /**
     * Filled by the nested http-header-extended and http-param-extended plugins while executeBody
     * runs, and read after it.
     */
    private final HttpHeaders headers = new HttpHeaders();
    private final MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    @Override
    public String[] getValidAttributes() {
        return new String[] {URL_ATTRIBUTE, METHOD_ATTRIBUTE};
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[] {URL_ATTRIBUTE};
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
        String url = evaluateAttribute(URL_ATTRIBUTE, scraper);
        // The method name is trimmed and upper-cased, so " post " gives POST. Without the
        // attribute it is GET.
        HttpMethod method = HttpMethod.valueOf(CommonUtil.nvl(evaluateAttribute(METHOD_ATTRIBUTE, scraper), "GET").trim().toUpperCase());
        // Must run after the attributes are read and before the request is built, since the body
        // fills headers and params.
        executeBody(scraper, context);

        HttpEntity<?> request = new HttpEntity<>(params, headers);
        if (HttpMethod.GET.equals(method)) {
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, List<Object>> param : params.entrySet()) {
                for (Object value : param.getValue()) {
                    // Keys and values are form-encoded in UTF-8, so a space becomes '+'. q="a b"
                    // and n=1 give q=a+b&n=1.
                    query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8))
                            .append('=').append(URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8));
                }
            }
            // Joined with & when the url already has a query, otherwise with ?. With no params the
            // url is unchanged.
            url = query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query;
            // A GET carries no body. Its parameters go only in the query string.
            request = new HttpEntity<>(headers);
        }
        try {
            // Only the converters it needs: RestTemplate's defaults take in the Jackson on the class
            // path, which is older than Spring's.
            RestTemplate restTemplate = new RestTemplate(List.of(new ByteArrayHttpMessageConverter(), new FormHttpMessageConverter()));
            // Buffered, so the request has a Content-Length rather than chunks.
            restTemplate.setRequestFactory(new BufferingClientHttpRequestFactory(restTemplate.getRequestFactory()));
            ResponseEntity<byte[]> response = restTemplate.exchange(URI.create(url), method, request, byte[].class);
            // A response with no body gives empty bytes, never null.
            byte[] body = response.getBody() == null ? new byte[0] : response.getBody();
            MediaType type = response.getHeaders().getContentType();
            if (type != null && (type.getCharset() != null || "text".equals(type.getType()) || type.getSubtype().matches(".*(json|xml)"))) {
                // Without a charset the body is decoded as UTF-8.
                return new NodeVariable(new String(body, type.getCharset() == null ? StandardCharsets.UTF_8 : type.getCharset()));
            }
            return new NodeVariable(body);
        } catch (RestClientException e) {
            // 4xx and 5xx answers end up here too, because RestTemplate's default error handler
            // throws for them.
            throw new HttpException(method + " " + url + " failed: " + e.getMessage(), e);
        }
    }

    public void addHttpHeader(String name, String value) {
        headers.add(name, value);
    }

    /**
     * A file parameter becomes a multipart part with its file name and content type (both may be
     * null); any other parameter is the value's text.
     */
    public void addHttpParam(String name, boolean isFile, String fileName, String contentType, Variable value) {
        if (!isFile) {
            params.add(name, value.toString());
            return;
        }
        HttpHeaders partHeaders = new HttpHeaders();
        if (contentType != null) {
            partHeaders.setContentType(MediaType.parseMediaType(contentType));
        }
        // Any non-String value makes FormHttpMessageConverter send the whole form as multipart.
        // The override gives the part its file name.
        params.add(name, new HttpEntity<>(new ByteArrayResource(value.toBinary()) {
            @Override
            public String getFilename() {
                return fileName;
            }
        }, partHeaders));
    }
}
