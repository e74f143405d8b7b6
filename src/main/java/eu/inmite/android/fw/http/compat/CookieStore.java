package eu.inmite.android.fw.http.compat;

import java.net.URI;
import java.util.List;

/**
 * CookieStore - stores cookies and returns them by URI.
 */
public interface CookieStore {

	void add(URI uri, HttpCookie cookie);
	/**
	 * Returns the cookies stored for the given URI.
	 */
	List<HttpCookie> get(URI uri);
	
}
