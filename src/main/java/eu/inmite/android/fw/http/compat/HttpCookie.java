package eu.inmite.android.fw.http.compat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * An HTTP cookie: name, value and the attributes that decide where it is sent and for how long.
 */
public class HttpCookie {

	private final String mName;
	private final String mValue;
	private String mDomain;
	private String mPath;
	private boolean mSecure;
	private int mVersion = 1;
	/**
	 * Seconds from creation; -1 keeps the cookie for the session, 0 expires it.
	 */
	private long mMaxAge = -1;
	private final long mCreated = System.currentTimeMillis();

	public HttpCookie(String name, String value) {
		mName = name;
		mValue = value;
	}

	/**
	 * Parses one Set-Cookie header value; null when it has no name.
	 */
	public static HttpCookie parse(String header) {
		String[] parts = header.split(";");
		int eq = parts[0].indexOf('=');
		if (eq <= 0) {
			return null;
		}
		HttpCookie cookie = new HttpCookie(parts[0].substring(0, eq).trim(), unquote(parts[0].substring(eq + 1)));
		cookie.mVersion = 0;
		for (int i = 1; i < parts.length; i++) {
			eq = parts[i].indexOf('=');
			String name = (eq < 0 ? parts[i] : parts[i].substring(0, eq)).trim().toLowerCase(Locale.US);
			String value = eq < 0 ? null : unquote(parts[i].substring(eq + 1));
			try {
				if (name.equals("domain")) {
					cookie.setDomain(value);
				} else if (name.equals("path")) {
					cookie.setPath(value);
				} else if (name.equals("secure")) {
					cookie.setSecure(true);
				} else if (name.equals("version")) {
					cookie.setVersion(Integer.parseInt(value));
				} else if (name.equals("max-age")) {
					cookie.setMaxAge(Long.parseLong(value));
				} else if (name.equals("expires") && cookie.mMaxAge == -1) {
					// "Wed, 09 Jun 2021 10:18:14 GMT", or with dashes in the date
					Date expires = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(value.replace('-', ' '));
					cookie.setMaxAge(Math.max(0, (expires.getTime() - cookie.mCreated) / 1000));
				}
			} catch (Exception e) {
				// a malformed attribute is ignored
			}
		}
		return cookie;
	}

	private static String unquote(String s) {
		s = s.trim();
		return s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
	}

	/**
	 * Whether a cookie for this domain belongs to the host: the same name, or a subdomain of it.
	 */
	public static boolean domainMatches(String domain, String host) {
		if (domain == null || host == null) {
			return false;
		}
		String d = (domain.startsWith(".") ? domain.substring(1) : domain).toLowerCase(Locale.US);
		String h = host.toLowerCase(Locale.US);
		return h.equals(d) || h.endsWith("." + d);
	}

	public boolean hasExpired() {
		return mMaxAge == 0 || (mMaxAge > 0 && System.currentTimeMillis() - mCreated > mMaxAge * 1000);
	}

	public String getName() {
		return mName;
	}

	public String getValue() {
		return mValue;
	}

	public String getDomain() {
		return mDomain;
	}

	public void setDomain(String domain) {
		mDomain = domain;
	}

	public String getPath() {
		return mPath;
	}

	public void setPath(String path) {
		mPath = path;
	}

	public boolean getSecure() {
		return mSecure;
	}

	public void setSecure(boolean secure) {
		mSecure = secure;
	}

	public int getVersion() {
		return mVersion;
	}

	public void setVersion(int version) {
		mVersion = version;
	}

	public long getMaxAge() {
		return mMaxAge;
	}

	public void setMaxAge(long maxAge) {
		mMaxAge = maxAge;
	}

	/**
	 * The cookie as it goes into a Cookie request header.
	 */
	@Override
	public String toString() {
		if (mVersion == 0) {
			return mName + "=" + mValue;
		}
		return mName + "=\"" + mValue + "\""
				+ (mPath != null ? ";$Path=\"" + mPath + "\"" : "")
				+ (mDomain != null ? ";$Domain=\"" + mDomain + "\"" : "");
	}
}
