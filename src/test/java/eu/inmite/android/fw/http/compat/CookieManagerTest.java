/*
 * Checks that the compat CookieManager sends a host only the cookies stored for that host. It
 * covers a cookie put straight into CookieStoreImpl and one parsed from a Set-Cookie response
 * header. All matching cookies go out together in a single Cookie header.
 */
package eu.inmite.android.fw.http.compat;

import org.junit.Test;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class CookieManagerTest {

    private static final Map<String, List<String>> NO_HEADERS = Collections.emptyMap();

    @Test
    public void sendsCookiesToTheirOwnHostOnly() throws Exception {
        CookieStoreImpl store = new CookieStoreImpl();
        CookieManager manager = new CookieManager(store, null);

        // a cookie added straight into the store, as the API service does
        HttpCookie token = new HttpCookie("access_token", "tok");
        // A positive max age, so the cookie is still live when read back later in the same test.
        token.setMaxAge(60 * 60 * 24 - 1);
        token.setPath("/");
        token.setDomain("127.0.0.1");
        token.setVersion(0);
        store.add(URI.create("http://127.0.0.1:18080"), token);
        // and one set by a response
        manager.put(URI.create("http://127.0.0.1:18080/oauth/login"),
                Collections.singletonMap("Set-Cookie", Collections.singletonList("session=abc; Path=/")));

        Map<String, List<String>> own = manager.get(URI.create("http://127.0.0.1:18080/api/channels.json"), NO_HEADERS);
        // One header value holding both cookies, joined by "; ", the one added straight to the
        // store first.
        assertEquals(Collections.singletonList("access_token=tok; session=abc"), own.get("Cookie"));
        // Same port and path, but a different address: no Cookie entry at all, not an empty one.
        assertNull(manager.get(URI.create("http://127.0.0.2:18080/api/channels.json"), NO_HEADERS).get("Cookie"));
    }
}
