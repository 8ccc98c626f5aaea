package com.zallero.crowdcontrol.webharvest.plugin.task;

/**
 * A task start answered with a status other than 2xx: the message is the answer's body.
 */
public class CreateTaskClientException extends Exception {

    private final String responseCode;

    /**
     * The body becomes the exception message, and the status is kept as text, as getResponseCode
     * returns it.
     */
    public CreateTaskClientException(String responseBody, String responseCode) {
        super(responseBody);
        this.responseCode = responseCode;
    }

    public String getResponseCode() {
        return responseCode;
    }
}
