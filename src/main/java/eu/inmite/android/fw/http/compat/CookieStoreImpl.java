package eu.inmite.android.fw.http.compat;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * In-memory CookieStore. A cookie replaces the one with the same name, domain and path; expired
 * cookies are dropped.
 */
public class CookieStoreImpl implements CookieStore {

	private final List<HttpCookie> mCookies = new ArrayList<HttpCookie>();

	@Override
	public synchronized void add(URI uri, HttpCookie cookie) {
		if (cookie.getDomain() == null) {
			cookie.setDomain(uri.getHost());
		}
		for (Iterator<HttpCookie> it = mCookies.iterator(); it.hasNext(); ) {
			HttpCookie c = it.next();
			if (c.getName().equalsIgnoreCase(cookie.getName()) && same(c.getDomain(), cookie.getDomain())
					&& same(c.getPath(), cookie.getPath())) {
				it.remove();
			}
		}
		if (!cookie.hasExpired()) {
			mCookies.add(cookie);
		}
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/**
	 * The cookies for the URI's host and path; secure ones only over https.
	 */
	@Override
	public synchronized List<HttpCookie> get(URI uri) {
		List<HttpCookie> result = new ArrayList<HttpCookie>();
		String path = uri.getPath() == null || uri.getPath().length() == 0 ? "/" : uri.getPath();
		for (Iterator<HttpCookie> it = mCookies.iterator(); it.hasNext(); ) {
			HttpCookie c = it.next();
			if (c.hasExpired()) {
				it.remove();
			} else if (HttpCookie.domainMatches(c.getDomain(), uri.getHost())
					&& (c.getPath() == null || path.startsWith(c.getPath()))
					&& (!c.getSecure() || "https".equalsIgnoreCase(uri.getScheme()))) {
				result.add(c);
			}
		}
		return result;
	}
}
