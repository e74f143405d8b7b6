/*
 * Bridges java.net's CookieHandler hooks to this package's own cookie classes. put parses every
 * Set-Cookie response header, fills in a missing domain and path from the request URI, checks the
 * policy and stores the cookie. get joins the stored cookies that match the URI into one Cookie
 * header. The store is the only shared state, and it is fixed at construction.
 */
package eu.inmite.android.fw.http.compat;

import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * CookieHandler over a CookieStore: stores the cookies that responses set, and sends the stored
 * cookies that match a request.
 */
public class CookieManager extends CookieHandler {

	private final CookieStore mStore;
	private final CookiePolicy mPolicy;

	public CookieManager() {
		this(null, null);
	}

	/**
	 * @param store  null for a new in-memory store
	 * @param policy null to accept cookies from the original server only
	 */
	public CookieManager(CookieStore store, CookiePolicy policy) {
		mStore = store != null ? store : new CookieStoreImpl();
		mPolicy = policy;
	}

	@Override
	public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) {
		StringBuilder header = new StringBuilder();
		for (HttpCookie cookie : mStore.get(uri)) {
			if (header.length() > 0) {
				header.append("; ");
			}
			// Each cookie renders through HttpCookie.toString, so version 0 cookies go out as
			// name=value and the others with quoted $Path and $Domain attributes.
			header.append(cookie);
		}
		if (header.length() == 0) {
			return Collections.emptyMap();
		}
		return Collections.singletonMap("Cookie", Collections.singletonList(header.toString()));
	}

	@Override
	public void put(URI uri, Map<String, List<String>> responseHeaders) {
		for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet()) {
			if (!"Set-Cookie".equalsIgnoreCase(entry.getKey())) {
				continue;
			}
			for (String value : entry.getValue()) {
				HttpCookie cookie = HttpCookie.parse(value);
				if (cookie == null) {
					continue;
				}
				if (cookie.getDomain() == null) {
					cookie.setDomain(uri.getHost());
				}
				if (cookie.getPath() == null) {
					String path = uri.getPath();
					int slash = path == null ? -1 : path.lastIndexOf('/');
					// The default path is the request path up to its last slash: /a/b/c gives
					// /a/b, while /a or an empty path gives /.
					cookie.setPath(slash <= 0 ? "/" : path.substring(0, slash));
				}
				if (accept(uri, cookie)) {
					mStore.add(uri, cookie);
				}
			}
		}
	}

	private boolean accept(URI uri, HttpCookie cookie) {
		if (mPolicy == null) {
			return HttpCookie.domainMatches(cookie.getDomain(), uri.getHost());
		}
		// CookiePolicy works on java.net.HttpCookie, so only the name, value and domain are copied
		// across for the decision.
		java.net.HttpCookie c = new java.net.HttpCookie(cookie.getName(), cookie.getValue());
		c.setDomain(cookie.getDomain());
		return mPolicy.shouldAccept(uri, c);
	}
}
