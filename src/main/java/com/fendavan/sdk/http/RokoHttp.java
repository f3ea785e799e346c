/*
 * Sends HTTP requests over HttpURLConnection. send builds on a Request and hands it to a cached
 * pool. There it optionally passes through the static RequestWrapper, which decides when the
 * sending runnable runs. open() then configures the connection: timeouts, method, caller headers,
 * applier headers, Content-Type and body. A Response built from the connection goes to the
 * callback as success or failure. getStream is the synchronous path. openStream is an asynchronous
 * one whose Call can disconnect. client() returns a dynamic proxy whose calls ProxyHttpClient
 * turns into requests.
 */
package com.fendavan.sdk.http;

import android.util.Log;

import com.fendavan.sdk.http.request.Request;
import com.fendavan.sdk.http.request.RequestMethod;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP client of the SDK. Requests run on a background pool and pass through the request wrapper
 * (session check) before they are sent; callbacks arrive on that background thread.
 */
public final class RokoHttp {

    private static final String TAG = "RokoHttp";
    /**
     * Connect and read timeouts in milliseconds, 30 seconds each.
     */
    private static final int TIMEOUT = 30000;

    /**
     * Cached pool: a request finding no idle thread gets a new one, and idle threads are reused.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Null until setHeadersApplier is called; while null, open() adds no SDK headers.
     */
    private static HeadersApplier headersApplier;
    /**
     * Every request runs immediately until setRequestWrapper installs another wrapper.
     */
    private static RequestWrapper requestWrapper = new DefaultRequestWrapper();

    private RokoHttp() {
    }

    /**
     * Adds the SDK's own headers to every connection.
     */
    public interface HeadersApplier {
        void apply(HttpURLConnection connection);
    }

    /**
     * Runs the runnable (which sends the request) when the request may go out.
     */
    public interface RequestWrapper {
        void wrap(Request request, Runnable runnable);
    }

    public static class DefaultRequestWrapper implements RequestWrapper {
        @Override
        public void wrap(Request request, Runnable runnable) {
            // Sends at once, on the pool thread that called wrap.
            runnable.run();
        }
    }

    public static void setHeadersApplier(HeadersApplier applier) {
        headersApplier = applier;
    }

    public static void setRequestWrapper(RequestWrapper wrapper) {
        requestWrapper = wrapper;
    }

    /**
     * Implements the annotated API interface against baseUrl.
     */
    @SuppressWarnings("unchecked")
    public static <T> T client(String baseUrl, Class<T> api) {
        // Each method call on the returned object goes to a ProxyHttpClient created with this base
        // URL.
        return (T) Proxy.newProxyInstance(api.getClassLoader(), new Class[]{api}, new ProxyHttpClient(baseUrl));
    }

    public static void GET(String url, ResponseCallback callback) {
        GET(url, null, callback);
    }

    public static void GET(String url, Map<String, String> headers, ResponseCallback callback) {
        send(new Request(url, RequestMethod.GET, headers, null, null), callback);
    }

    public static void POST(String url, Map<String, String> headers, String body, ResponseCallback callback) {
        POST(url, headers, body, callback, true);
    }

    /**
     * @param useRequestWrapper false sends the request without the session check
     */
    public static void POST(String url, Map<String, String> headers, String body, ResponseCallback callback, boolean useRequestWrapper) {
        // POST bodies sent this way always get the JSON content type.
        send(new Request(url, RequestMethod.POST, headers, ContentType.APPLICATION_JSON, body), callback, useRequestWrapper);
    }

    public static void DELETE(String url, Map<String, String> headers, ResponseCallback callback) {
        send(new Request(url, RequestMethod.DELETE, headers, null, null), callback);
    }

    /**
     * Sends asynchronously; a null callback ignores the outcome.
     */
    public static void send(Request request, ResponseCallback callback) {
        send(request, callback, true);
    }

    private static void send(final Request request, final ResponseCallback callback, final boolean useRequestWrapper) {
        final Runnable sending = new Runnable() {
            @Override
            public void run() {
                // An IOException is logged and becomes an empty Response instead of propagating,
                // so the callback still runs and hasError picks failure or success.
                Response response;
                try {
                    response = new Response(open(request));
                } catch (IOException e) {
                    Log.e(TAG, request.method + " " + request.url + ": " + e);
                    response = new Response();
                }
                // The request has already gone out; without a callback only its outcome is
                // dropped.
                if (callback == null) {
                    return;
                }
                if (response.hasError()) {
                    callback.failure(response);
                } else {
                    callback.success(response);
                }
            }
        };
        // Both the wrapper and the sending run on a pool thread, so a wrapper that waits does so
        // off the caller's thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // false bypasses the wrapper and sends directly.
                if (useRequestWrapper) {
                    requestWrapper.wrap(request, sending);
                } else {
                    sending.run();
                }
            }
        });
    }

    /**
     * Synchronous; the body is left in the stream. Never null.
     */
    public static ResponseStream getStream(Request request) {
        // On IOException the error is logged and the shared EMPTY_RESPONSE_STREAM is returned
        // instead.
        try {
            return new ResponseStream(open(request));
        } catch (IOException e) {
            Log.e(TAG, request.url + ": " + e);
            return ResponseStream.EMPTY_RESPONSE_STREAM;
        }
    }

    /**
     * Asynchronous stream download; stop() disconnects.
     */
    public static Call<ResponseStream, String> openStream(final Request request) {
        Call<ResponseStream, String> call = new Call<ResponseStream, String>(request) {
            // volatile because the pool thread writes it while stop() may read it from another
            // thread.
            private volatile HttpURLConnection connection;

            @Override
            void execute() {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Stored before the response is read, so stop() can disconnect a
                            // download already under way.
                            connection = open(request);
                            ResponseStream response = new ResponseStream(connection);
                            if (response.hasError()) {
                                failure("HTTP " + response.code);
                            } else {
                                success(response);
                            }
                            // Runs after success or an HTTP error, but not when opening or reading
                            // throws; that path only calls failure.
                            doOnComplete(response);
                        } catch (IOException e) {
                            failure(e.toString());
                        }
                    }
                });
            }

            @Override
            public void stop() {
                // Until open() has returned there is no connection, and stop() does nothing.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        };
        // execute() only queues the work, so the Call is returned before the download finishes.
        call.execute();
        return call;
    }

    private static HttpURLConnection open(Request request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setRequestMethod(request.method.name());
        // Caller headers go first, so the applier's headers set next replace any of the same name.
        // Content-Type is set last and wins over both.
        if (request.headers != null) {
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        if (headersApplier != null) {
            headersApplier.apply(connection);
        }
        if (request.contentType != null) {
            connection.setRequestProperty("Content-Type", request.contentType.value);
        }
        // Only POST and PUT with a non-null body write output. setDoOutput must come before
        // getOutputStream.
        if ((request.method == RequestMethod.POST || request.method == RequestMethod.PUT) && request.body != null) {
            connection.setDoOutput(true);
            try {
                OutputStream os = connection.getOutputStream();
                try {
                    // Encoded as UTF-8, matching the charset in the JSON content type.
                    os.write(request.body.getBytes("UTF-8"));
                } finally {
                    os.close();
                }
            } catch (IOException e) {
                // A failed write disconnects before rethrowing, so no half-used connection is
                // returned.
                connection.disconnect();
                throw e;
            }
        }
        return connection;
    }
}
