package tv.dalbenia.android.remote;

/**
 * A remote command read back from its correlation id: method, parameters (null allowed) and call id.
 */
public class CallMethodObject {
	public String method;
	public String[] parameters;
	public int id;
}
