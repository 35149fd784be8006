/*
 * Holds the outcome of one HTTP request as a mutable status code, message and body. Until these
 * are set, the status is -1, the message says nothing was received and the content is empty, so an
 * untouched instance marks a request that never completed.
 */
package com.bradano.http;

/**
 * A very basic HTTP response container.
 *
 */
public class HttpResponse {

    private int statusCode;
    private String responseMessage;
    private String content;

    public HttpResponse() {
        statusCode = -1;
        responseMessage = "No response recieved";
        content = "";
    }

    public final int getStatusCode() {
        return statusCode;
    }

    public final void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public final String getResponseMessage() {
        return responseMessage;
    }

    public final void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public final String getContent() {
        return content;
    }

    public final void setContent(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        // The label reads SimpleHttpResponse, and the full content is included however long it is.
        return "SimpleHttpResponse{" + "httpResponseCode=" + statusCode + ", responseMessage=" + responseMessage + ", content=" + content + '}';
    }

}
