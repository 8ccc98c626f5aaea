/*
 * Sends a task-creation request as a JSON POST to a fixed path and hands back the raw response
 * body. A client is bound to one connection-properties object through newClient. Each
 * callStartTask call asks the shared factory for a REST template matching those properties, so the
 * properties choose the template while the path is set here. Status handling splits into two
 * outcomes: a 2xx body is returned, and any other status becomes a checked
 * CreateTaskClientException.
 */
package com.zallero.crowdcontrol.webharvest.plugin.task;

import com.zallero.crowdcontrol.webharvest.web.WebServiceConnectionProperties;
import com.zallero.crowdcontrol.webharvest.web.model.RestRequestExchangeModel;
import com.dorsadex.service.CachedRestTemplatesFactory;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * Client for create task
 */
public class CreateTaskClient {

    /**
     * Relative path passed as the service URL; no host is part of it.
     */
    private static final String TASK_START_URL = "/internal-api/v2/dorsadex/internal/task/file";

    private final CachedRestTemplatesFactory restTemplatesFactory;
    private WebServiceConnectionProperties connectionProperties;


    public static CreateTaskClient newClient(WebServiceConnectionProperties connectionProperties) {
        return new CreateTaskClient(connectionProperties);
    }

    private CreateTaskClient(WebServiceConnectionProperties connectionProperties) {
        this.connectionProperties = connectionProperties;
        // The factory comes from its process-wide singleton rather than being created for each
        // client.
        restTemplatesFactory = CachedRestTemplatesFactory.getInstance();
    }

    /**
     * Calls for start tasks
     *
     * @param request task creation request
     * @return response body as String
     * @throws CreateTaskClientException if the response status is not 2xx
     */
    public String callStartTask(CreateTaskDTO request) throws CreateTaskClientException {
        // The DTO goes out as the request entity with JSON content and accept types, and the
        // response is read as a plain String so the caller gets the body as received.
        ResponseEntity<String> response = restTemplatesFactory.getRestTemplate(connectionProperties).exchange(
                RestRequestExchangeModel.newBuilder()
                        .serviceUrl(TASK_START_URL)
                        .method(HttpMethod.POST)
                        .entity(request)
                        .contentType(MediaType.APPLICATION_JSON)
                        .acceptType(MediaType.APPLICATION_JSON)
                        .responseType(new ParameterizedTypeReference<String>() {
                        })
                        .build());
        if (response.getStatusCode().is2xxSuccessful()) {
            return response.getBody();
        } else {
            // A non-2xx response that still comes back as a ResponseEntity becomes a checked
            // exception carrying the body and the status code's text form.
            throw new CreateTaskClientException(response.getBody(), response.getStatusCode().toString());
       }
    }
}
