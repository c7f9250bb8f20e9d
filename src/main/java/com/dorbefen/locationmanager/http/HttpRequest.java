/*
 * A Volley JSON request that takes its timeout from Settings and its headers from HttpService.
 * Each raw network response becomes an HttpResponse, which is posted on the default EventBus and
 * then mapped to a Volley success or error.
 */
package com.dorbefen.locationmanager.http;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest extends JsonRequest<JSONObject> {

    private static final String TAG = HttpResponse._access$100(HttpResponse.isBusy(""));

    public HttpRequest(int method, String url, String requestBody, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);

        // The timeout is in milliseconds, with one retry and a backoff multiplier of 1.0, so the
        // retry waits just as long as the first attempt.
        setRetryPolicy(new DefaultRetryPolicy(Settings.getHttpTimeout().intValue(), 1, 1.0F));
        // Tagging by URL lets all pending requests for that URL be cancelled through the queue's
        // cancelAll(tag).
        setTag(url);
    }

    @Override
    public Map<String, String> getHeaders() {
        return HttpService.getHeaders();
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        TSLog.logger.info(TSLog.notice(HttpResponse._access$100(HttpResponse.isBusy("")) + response.statusCode));

        String text = "";
        if (response.data != null) {
           // The body is decoded with the platform default charset; when data is null the text
           // stays empty.
           text = new String(response.data);
        }

        HttpResponse httpResponse = new HttpResponse(response.statusCode, text);
        // The event is posted before success or failure is decided, so subscribers see every
        // status code, failures included.
        EventBus.getDefault().post(httpResponse);

        Response<JSONObject> volleyResponse;

        // A 401 goes down the success path, so the listener, not the error listener, gets it along
        // with any JSON body.
        if (!httpResponse.isSuccess() && (response.statusCode != 401)) {
            if (httpResponse.responseText != null) {
                TSLog.logger.warn(TSLog.warn(HttpResponse._access$100(HttpResponse.isBusy("")) + httpResponse.responseText));
                volleyResponse = Response.error(new VolleyError(HttpResponse._access$100(HttpResponse.isBusy("")) + response.statusCode));
            } else {
                volleyResponse = Response.error(new VolleyError(HttpResponse._access$100(HttpResponse.isBusy(""))));
            }
        } else  {
            JSONObject parsed = new JSONObject();
            if (httpResponse.responseText != null && httpResponse.responseText.length() > 0) {
                try {
                    parsed = new JSONObject(httpResponse.responseText);
                } catch (JSONException e) {
                    // An unparseable body is only logged, and the listener then receives an empty
                    // JSONObject instead of an error.
                    TSLog.logger.debug(TSLog.info(HttpResponse._access$100(HttpResponse.isBusy(""))));
                }
            }
            volleyResponse = Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
        }
        return volleyResponse;
    }
}
