/*
 * Opens HTTP connections with process-wide defaults and wraps each outcome in an HttpResult. Every
 * openUrl path ends in openUrl(HttpURLConnection). First, makeRequest builds the connection with
 * default query params, headers, timeouts and Cache-Control. The connection is then opened, and a
 * failed connect may be retried against the response cache. A 301/302 answer is followed by
 * building a copy request and recursing. I/O failures are caught and turned into an HttpResult
 * whose code is -1, 401 or the server's status. Static settings (headers, cache control, cache
 * fallback, cookies, redirects) are shared by all callers and read when each request is built, so
 * set them before issuing requests.
 */
package eu.inmite.android.fw.http;

import android.net.Uri;
import android.net.Uri.Builder;

import com.integralblue.httpresponsecache.HttpResponseCache;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.http.compat.CookieManager;
import eu.inmite.android.utils.IO;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SimpleHTTP {
    /**
     * Headers added to every connection built by makeRequest; created lazily by
     * setDefaultHttpHeader and null until then.
     */
    private static Map<String, String> sDefaultHttpHeaders;
    /**
     * Query parameters appended to every URL in makeRequest when this map is non-null.
     */
    private static Map<String, String> sDefaultUrlQueryParams;
    /**
     * Per-record map of URL to hit count that profileCache prints; profileCache only reads it and
     * logs nothing while it is null.
     */
    public static Map<String, Map<String, Integer>> httpOperationRecords;
    /**
     * When true, a failed connect in openUrl(HttpURLConnection) is retried once with Cache-Control
     * only-if-cached.
     */
    private static boolean sAllowToUseCachedData;

    static {
        // Applies to every HttpURLConnection in the process, not only ones created here; the
        // manual redirect step in openUrl depends on getInstanceFollowRedirects, which starts from
        // this value.
        HttpURLConnection.setFollowRedirects(true);

        // check if CookieManager is set to default handler
        if (CookieHandler.getDefault() == null) {
            // Installed only when no handler exists, so cookies set by one response are sent on
            // later requests in the same process; an existing handler is left in place.
            CookieManager cookieManager = new CookieManager();
            CookieHandler.setDefault(cookieManager);
        }
    }

    /**
     * Cache-Control header values
     * <p/>
     * CACHE_CONTROL_MAX_STALE_5_MIN - accept cached data up to 5 minutes stale
     * CACHE_CONTROL_MAX_AGE_0 - revalidate cached data with the server
     * CACHE_CONTROL_ONLY_IF_CACHED - use cached data only
     * <p/>
     */
    public static String CACHE_CONTROL_NO_CACHE = "no-cache";
    public static String CACHE_CONTROL_MAX_AGE_0 = "max-age=0";
    /**
     * Prefix only: append a number of seconds, e.g. CACHE_CONTROL_MAX_AGE_IN_S + 60 gives
     * max-age=60.
     */
    public static String CACHE_CONTROL_MAX_AGE_IN_S = "max-age=";
    public static String CACHE_CONTROL_ONLY_IF_CACHED = "only-if-cached";
    public static String CACHE_CONTROL_MAX_STALE_IN_S = "max-stale=";
    /**
     * Concatenates to max-stale=300, i.e. 300 seconds, which is five minutes.
     */
    public static String CACHE_CONTROL_MAX_STALE_5_MIN = CACHE_CONTROL_MAX_STALE_IN_S + "300";

    /**
     * Milliseconds, applied separately to connecting and to reading, so a request can wait up to
     * 30 s for each.
     */
    private static int sConnectionTimeOut = 30000;
    /**
     * Null means makeRequest sets no Cache-Control header of its own.
     */
    private static String sDefaultCacheControlType = null;

    /**
     * Stores one of {@link SimpleHTTP#CACHE_CONTROL_NO_CACHE}, {@link SimpleHTTP#CACHE_CONTROL_MAX_AGE_0} or {@link SimpleHTTP#CACHE_CONTROL_MAX_STALE_5_MIN}
     * as the default cache control type
     *
     * @param cacheControlType
     */
    public static void setDefaultCacheControlType(String cacheControlType) {
        // Read by makeRequest for each new connection; it overrides a Cache-Control default header
        // because it is set after the defaults.
        sDefaultCacheControlType = cacheControlType;
    }

    /**
     * If set to true and connecting fails, the request is repeated with data from cache only
     *
     * @param useCachedData
     */
    public static void setAutoUseCachedDataIfConnectionFail(boolean useCachedData) {
        sAllowToUseCachedData = useCachedData;
    }

    /**
     * Open url, see {@link eu.inmite.android.fw.http.SimpleHTTP#openUrl(String)}
     *
     * @param urlUriBuilder
     * @return
     */
    public static HttpResult openUrl(Builder urlUriBuilder) {
        // Building the Uri first lets openUrl(String) re-parse it into a builder, so the default
        // query parameters can be appended in makeRequest.
        Uri builtUri = urlUriBuilder.build();
        String url = builtUri.toString();
        return openUrl(url);
    }

    /**
     * Open url and return HttpResult, which contains response data and http response code
     *
     * @param urlString
     * @return
     */
    public static HttpResult openUrl(String urlString) {
        // 0 means no If-Modified-Since header is sent.
        return openUrl(urlString, 0);
    }

    /**
     * Open url and return HttpResult, which contains response data and http response code
     *
     * @param urlString
     * @param ifModifiedSince
     * @return
     */
    public static HttpResult openUrl(String urlString, long ifModifiedSince) {
        Builder builtUri = Uri.parse(urlString).buildUpon();
        return openUrl(builtUri, ifModifiedSince);
    }

    /**
     * Open url and return HttpResult, which contains response data and http response code
     *
     * @param urlUriBuilder
     * @param ifModifiedSince
     * @return
     */
    public static HttpResult openUrl(Builder urlUriBuilder, long ifModifiedSince) {
        try {
            HttpURLConnection urlConnection = makeRequest(urlUriBuilder);
            // A positive time, in milliseconds since the epoch, makes the request conditional;
            // caches are turned off so the answer comes from the server, which may reply 304 (see
            // isNotModified).
            if (ifModifiedSince > 0) {
                urlConnection.setIfModifiedSince(ifModifiedSince);
                urlConnection.setUseCaches(false);
            }
            return openUrl(urlConnection);
        } catch (final IOException e) {
            DebugLog.e("SimpleHTTP.openUrl failed, " + e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }
        // Reached when makeRequest fails, e.g. on a malformed URL; the result has no connection
        // and code -1.
        return new HttpResult(null);
    }

    /**
     * Accepts a connection that is connected or not; if it is already connected, its headers
     * cannot be read and so are not copied to a cache retry or redirect.
     */
    public static HttpResult openUrl(HttpURLConnection urlConnection) {
        Map<String, List<String>> requestProperties = null;
        try {
            try {
                // Captured before connect because HttpURLConnection throws IllegalStateException
                // from getRequestProperties once connected; these headers are copied onto any
                // retry or redirect request.
                requestProperties = urlConnection.getRequestProperties();
            } catch (IllegalStateException ise) {
                // do nothing, request properties not available
            }
            try {
                urlConnection.connect();
            } catch (IOException e) {
                if (sAllowToUseCachedData) {
                    DebugLog.i("SimpleHTTP.openUrl - connection failed, try to use data from cache...");
                    // Rebuilds a request for the same URL with the old request's method, flags and
                    // captured headers.
                    HttpURLConnection cachedRequest = makeRequest(urlConnection.getURL().toString(), urlConnection, requestProperties);
                    // Set to use cache force
                    cachedRequest.setUseCaches(true);
                    // Asks the installed response cache to answer without the network; when it has
                    // nothing usable it answers 504 (or 502), which is checked next.
                    cachedRequest.setRequestProperty("Cache-Control", CACHE_CONTROL_ONLY_IF_CACHED);
                    // Try open cached connection
                    cachedRequest.connect();
                    // if connection failed, maybe cached data are missing, or is unable to get cached data
                    if (cachedRequest.getResponseCode() == HttpURLConnection.HTTP_BAD_GATEWAY //( 502 )
                            || cachedRequest.getResponseCode() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT ) {  //( 504 )
                        cachedRequest.disconnect();
                        // Rethrowing the original connect error lets the outer catch blocks
                        // classify it as timeout, socket or other failure.
                        throw e;
                    }
                    DebugLog.i("SimpleHTTP.openUrl - connection failed, used data from cache (" + cachedRequest.getResponseCode() + ")");
                    // From here on the cached response is treated like a live one, including the
                    // redirect check below.
                    urlConnection = cachedRequest;
                } else {
                    // if cached data are not allowed, throw exception
                    throw e;
                }
            }
            // redirects 301 and 302 are handled manually with a new request
            if ((urlConnection.getInstanceFollowRedirects() && (urlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP || urlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM))) {
                // A 301/302 still present after connect means HttpURLConnection did not follow it
                // itself, for example when the protocol changes between http and https; the
                // Location header gives the next URL.
                String newUrl = urlConnection.getHeaderField("Location");
                DebugLog.v("SimpleHTTP.OpenUrl() redirect to: " + newUrl);
                // Built before disconnect so the old connection's method and flags can still be
                // read.
                HttpURLConnection newRequest = makeRequest(newUrl, urlConnection, requestProperties);
                urlConnection.disconnect();
                urlConnection = newRequest;
                // Recursive call: the new connection is connected, checked for further redirects
                // and wrapped the same way.
                return openUrl(urlConnection);
            } else {
                // Any other status, including errors such as 404, is returned as a result carrying
                // the live connection.
                return new HttpResult(urlConnection);
            }
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException extends SocketException, so this catch must stay before the
            // next one.
            DebugLog.v("SimpleHTTP.OpenUrl() SocketTimeoutException opening url: " + urlConnection.getURL().toString());
            // No connection is kept, so the response code becomes -1 and the timeout flag is set.
            return new HttpResult(null, true);
        } catch (SocketException e) {
            DebugLog.e("SimpleHTTP.openUrl failed, " + e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        } catch (final IOException e) {
            // HttpURLConnection may report a 401 response as an IOException about the authentication challenge
            if (e.getMessage() != null && e.getMessage().contains("authentication challenge")) {
                HttpResult result = new HttpResult(null);
                result.setResponseCode(HttpURLConnection.HTTP_UNAUTHORIZED);
                return result;
            }
            DebugLog.e("SimpleHTTP.openUrl failed, " + e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }
        // Socket and other I/O failures end here: no connection, code -1, so isConnectionFailed is
        // true.
        return new HttpResult(null);
    }

    /**
     * Parses the string into a builder so the default query parameters are appended as for any
     * other URL.
     */
    public static HttpURLConnection makeRequest(String urlString) throws IOException {
        Builder urlUriBuilder = Uri.parse(urlString).buildUpon();
        return makeRequest(urlUriBuilder);
    }

    /**
     * Creates HttpUrlConnection, and sets query params.
     *
     * @param urlUriBuilder
     * @return HttpURLConnection
     * @throws IOException
     */
    public static HttpURLConnection makeRequest(Builder urlUriBuilder) throws IOException {
        // Appended to the builder itself, so calling makeRequest twice with the same builder adds
        // the parameters twice.
        if (sDefaultUrlQueryParams != null) {
            for (Entry<String, String> header : sDefaultUrlQueryParams.entrySet()) {
                urlUriBuilder.appendQueryParameter(header.getKey(), header.getValue());
            }
        }
        String urlString = urlUriBuilder.build().toString();
        DebugLog.v("SimpleHTTP.makeRequest(): " + urlString);
        URL url = new URL(urlString);
        // openConnection does not connect yet; the timeouts and headers set below take effect at
        // connect time.
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(sConnectionTimeOut);
        urlConnection.setReadTimeout(sConnectionTimeOut);
        if (sDefaultHttpHeaders != null) {
            for (Entry<String, String> header : sDefaultHttpHeaders.entrySet()) {
                // addRequestProperty keeps any existing value for the same key and adds another.
                urlConnection.addRequestProperty(header.getKey(), header.getValue());
            }
        }
        if (sDefaultCacheControlType != null) {
            // setRequestProperty replaces any Cache-Control default header added above.
            urlConnection.setRequestProperty("Cache-Control", sDefaultCacheControlType);
        }
        return urlConnection;
    }

    public static HttpURLConnection makeRequest(String urlString, HttpURLConnection oldRequest, Map<String, List<String>> requestProperties) throws IOException {
        HttpURLConnection newRequest = makeRequest(urlString);
        // copy properties from first request
        newRequest.setRequestMethod(oldRequest.getRequestMethod());
        // Copies cache, conditional-request and input/output settings so a redirected or
        // cache-only retry behaves like the original request.
        newRequest.setDefaultUseCaches(oldRequest.getDefaultUseCaches());
        newRequest.setIfModifiedSince(oldRequest.getIfModifiedSince());
        newRequest.setRequestMethod(oldRequest.getRequestMethod());
        newRequest.setDoInput(oldRequest.getDoInput());
        newRequest.setDoOutput(oldRequest.getDoOutput());
        if (requestProperties != null) {
            for (Entry<String, List<String>> requestProperty : requestProperties.entrySet()) {
                // Only the first value of each header is copied, and setRequestProperty replaces
                // the defaults makeRequest already added for the same key.
                newRequest.setRequestProperty(requestProperty.getKey(), requestProperty.getValue().get(0));
            }
        }
        return newRequest;
    }

    /**
     * Holds the connection and its response code; close must be called to release the stream and
     * connection.
     */
    public static class HttpResult implements Closeable {
        private BufferedInputStream inputStream = null;
        /**
         * Replaced in both constructors by evaluateResponseCode, which sets -1 when there is no
         * connection.
         */
        private int mResponseCode = Integer.MIN_VALUE;
        private boolean connectionTimeout = false;
        private final HttpURLConnection urlConnection;

        public HttpResult(HttpURLConnection urlConnection) {
            this.urlConnection = urlConnection;
            // Reading the response code connects the request if it is not yet connected and blocks
            // until the headers arrive.
            evaluateResponseCode();
        }

        public HttpResult(HttpURLConnection urlConnection, boolean timeout) {
            this.urlConnection = urlConnection;
            evaluateResponseCode();
            this.connectionTimeout = timeout;
        }

        private void evaluateResponseCode() {
            if (urlConnection == null) {
                mResponseCode = -1;
                DebugLog.v("SimpleHTTP response code: " + mResponseCode + " (failed, no response from server)");
            } else {
                try {
                    mResponseCode = urlConnection.getResponseCode();
                } catch (final IOException e) {
                    // A failure with this exact message is mapped to 401; any other failure gives
                    // -1, the same code as having no connection.
                    if ("Received authentication challenge is null".equals(e.getMessage())) {
                        mResponseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                    } else {
                        DebugLog.e("SimpleHTTP.Connection failed: " + e.getMessage(), e);
                        mResponseCode = -1;
                    }
                }
                try {
                    // getResponseMessage can throw again, so the fallback line logs without the
                    // message.
                    DebugLog.v("SimpleHTTP response code: " + mResponseCode + " (" + urlConnection.getResponseMessage() + "), method: " + urlConnection.getRequestMethod() + ", url: " + urlConnection.getURL().toString());
                } catch (IOException e) {
                    DebugLog.v("SimpleHTTP response code: " + mResponseCode + ", method:" + urlConnection.getRequestMethod() + ", url:" + urlConnection.getURL().toString());
                }
            }
        }

        public BufferedInputStream getInputStream() {
            // Opened once and cached; later calls return the same buffered stream.
            if (inputStream == null) {
                InputStream stream = null;
                if (urlConnection != null) {
                    try {
                        stream = urlConnection.getInputStream();
                    } catch (IOException e2) {
                        // HttpURLConnection throws here for error statuses such as 404, so the
                        // error stream, which holds the error body, is tried next.
                        stream = null;
                    }
                    if (stream == null) {
                        stream = urlConnection.getErrorStream();
                    }
                    if (stream != null) {
                        inputStream = new BufferedInputStream(stream);
                    } else {
                        // Nothing is cached on a null result, so a later call tries again.
                        return null;
                    }
                } else {
                    return null;
                }
            }
            return inputStream;
        }

        void setResponseCode(int rc) {
            mResponseCode = rc;
        }

        public int getResponseCode() {
            return mResponseCode;
        }

        public String getResponseMessage() {
            if (urlConnection == null) {
                // Empty string, not null, for a missing connection or a failed read.
                return "";
            }
            try {
                return urlConnection.getResponseMessage();
            } catch (IOException e) {
            }
            return "";
        }

        public String getResponseHeader(String key) {
            if (urlConnection == null) {
                return null;
            }
            return urlConnection.getHeaderField(key);
        }

        @Override
        public void close() {
            // Closes the buffered stream if one was opened, then disconnects, so the result cannot
            // be read after close.
            IO.close(inputStream);
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        /**
         * @return true if response code is in range 200-299
         */
        public boolean isOK() {
            // Example: 204 gives true, 304 gives false, and -1 from a failed connection gives
            // false.
            int code = getResponseCode();
            return code >= 200 && code < 300;
        }

        /**
         * Cache detection is not implemented.
         *
         * @return always false
         */
        public boolean isFromCache() {
            return false;
        }

        public boolean isConnectionFailed() {
            // -1 is set when there was no connection (failure or timeout) or the response code
            // could not be read.
            return getResponseCode() == -1;
        }

        public boolean isNotModified() {
            // Expected after a request made with a positive ifModifiedSince when the server copy
            // is unchanged.
            return getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED;
        }

    }

    /**
     * Install a default SSL socket factory which checks server certificates against the platform trust store
     */
    public static void trustAllHosts() {
        // Install the platform default trust managers
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trust store.
            tmf.init((KeyStore) null);
            final TrustManager[] trustManagers = tmf.getTrustManagers();
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, new SecureRandom());
            // Becomes the socket factory for every HttpsURLConnection created afterwards in the
            // process; on failure the previous factory stays.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            DebugLog.e("SimpleHTTP.trustAllHosts() failed", e);
        }
    }

    public static void setCookieHandler(CookieHandler cookieHandler) {
        // Process-wide; replaces the CookieManager the static initializer may have installed.
        CookieHandler.setDefault(cookieHandler);
    }

    public static void setFollowRedirects(boolean redirect) {
        // Changes the default for HttpURLConnections created later, which controls whether openUrl
        // follows 301/302 by hand.
        HttpURLConnection.setFollowRedirects(redirect);
    }

    public static void setDefaultHttpHeader(String key, String value) {
        if (sDefaultHttpHeaders == null) {
            sDefaultHttpHeaders = new HashMap<String, String>();
        }
        // A second call with the same key replaces the value.
        sDefaultHttpHeaders.put(key, value);
    }

    /**
     * For debugging only, print HttpCache paths and request which read data from cache
     */
    public static void profileCache() {
        if (httpOperationRecords != null) {
            // Iteration holds the map's monitor; code changing the map must lock the same object
            // to avoid concurrent modification during the walk.
            synchronized (httpOperationRecords) {
                for (String record : httpOperationRecords.keySet()) {
                    int overallHits = 0;
                    DebugLog.v("Memory|Cache", record);
                    for (String url : httpOperationRecords.get(record).keySet()) {
                        int hits = httpOperationRecords.get(record).get(url);
                        overallHits += hits;
                        // Hits are zero-padded to three digits, e.g. 7 prints as 007.
                        DebugLog.v("Memory|Cache", String.format("%03d", hits) + "\t" + url);
                    }
                    // Total hits for the record, summed over its URLs.
                    DebugLog.v("Memory|Cache", String.format("%03d", overallHits));
                }
            }
            // Cache statistics are logged only when httpOperationRecords is non-null, because this
            // check sits inside that branch.
            HttpResponseCache cache = HttpResponseCache.getInstalled();
            if (cache != null) {
                // Sizes are bytes divided by 1024 with integer division, e.g. 1536 bytes shows as
                // 1 kB.
                DebugLog.v("Memory|Cache", "SimpleHTTP.openUrl() - cache is installed! Hit count: " + cache.getHitCount() + " Network count: " + cache.getNetworkCount() + ", " + (cache.size() / 1024) + " from " + (cache.maxSize() / 1024) + " kB");
            }
        }
    }
}
