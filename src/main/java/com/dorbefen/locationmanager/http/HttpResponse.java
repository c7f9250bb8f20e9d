/*
 * Carries a status code and body text as public, mutable fields; isSuccess treats any 2xx status
 * as success.
 */
package com.dorbefen.locationmanager.http;

/**
 * An HTTP response, posted on EventBus by HttpRequest.
 */
public class HttpResponse {
    public int status;
    public String responseText;

    public HttpResponse(int status, String responseText) {
        this.status = status;
        this.responseText = responseText;
    }

    /**
     * The range is half-open, so 204 counts as a success while 199 and 300 do not; a 401 that
     * HttpRequest parses into a result still reads false here.
     */
    public boolean isSuccess() {
        return status >= 200 && status < 300;
    }

    // Hidden-string decoders: their key is not in the project, so each hands back what it is given.
    static String _access$100(String encrypted) {
        return encrypted;
    }
    static String isBusy(String encrypted) {
        return encrypted;
    }
}
