/*
 * Exercises HttpRequest against a real local HTTP server, and also calls parseNetworkResponse
 * directly. setUp stores an Authorization header in Settings and registers the test on EventBus,
 * so the posted HttpResponse lands in the posted field. The first test checks that the header
 * reaches the server, that the reply reaches the listener, and that the bus event carries the
 * status and body. The second test pins how status codes and non-JSON bodies are parsed.
 */
package com.dorbefen.locationmanager.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;
import com.dorbefen.locationmanager.settings.Settings;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private HttpResponse posted;

    @Subscribe
    public void onHttpResponse(HttpResponse response) {
        posted = response;
    }

    @Before
    public void setUp() {
        // commit finishes the write before any request reads headers through Settings.
        application.getSharedPreferences(Settings.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(Settings.HEADERS, "{\"Authorization\":\"Bearer token\"}")
                .commit();
        // load binds Settings to this application's preferences before the request asks it for
        // headers.
        Settings.load(application);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Unregistering stops this instance from receiving events that later tests post on the
        // shared default bus.
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void aJsonReplyReachesTheListener() throws Exception {
        AtomicReference<String> authorization = new AtomicReference<String>();
        // Port 0 lets the OS pick a free port, which the test reads back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/locations", exchange -> {
            authorization.set(exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] body = "{\"success\":true}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            AtomicReference<JSONObject> reply = new AtomicReference<JSONObject>();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/locations";
            RequestQueue queue = Volley.newRequestQueue(application);
            queue.add(new HttpRequest(Request.Method.POST, url, "{}", reply::set, error -> { }));
            // Volley delivers responses through the main looper, which Robolectric holds paused.
            // The loop idles it and sleeps in 10 ms steps, giving up after about 5 seconds (500 ×
            // 10 ms).
            for (int i = 0; i < 500 && reply.get() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // Stopping the queue ends Volley's network and cache threads before the assertions
            // run.
            queue.stop();
            assertTrue(reply.get().getBoolean("success"));
            assertEquals("Bearer token", authorization.get());
            // posted is set only by the EventBus subscriber, so this shows that the response was
            // also posted on the bus, not just handed to the listener.
            assertEquals(200, posted.status);
            assertEquals("{\"success\":true}", posted.responseText);
        } finally {
            // finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void onlyAFailureOtherThan401IsAnError() throws Exception {
        // Null listeners suffice because parseNetworkResponse is called directly and delivers
        // nothing.
        HttpRequest request = new HttpRequest(Request.Method.POST, "http://127.0.0.1/", "{}", null, null);
        // A 500 comes back as an error response.
        assertNotNull(request.parseNetworkResponse(new NetworkResponse(500, "{}".getBytes(), Collections.<String, String>emptyMap(), false)).error);

        // A 401 is parsed like a success, with its body becoming the result.
        Response<JSONObject> unauthorized = request.parseNetworkResponse(new NetworkResponse(401, "{\"a\":1}".getBytes(), Collections.<String, String>emptyMap(), false));
        assertEquals(1, unauthorized.result.getInt("a"));

        // A body that is not JSON yields an empty object rather than an error.
        Response<JSONObject> notJson = request.parseNetworkResponse(new NetworkResponse(200, "OK".getBytes(), Collections.<String, String>emptyMap(), false));
        assertEquals(0, notJson.result.length());
    }
}
