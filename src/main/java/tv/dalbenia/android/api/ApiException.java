package tv.dalbenia.android.api;

/**
 * Base of every failure of a server API call.
 */
@SuppressWarnings("serial")
public class ApiException extends Exception {
	public ApiException() {
	}

	public ApiException(String detailMessage) {
		super(detailMessage);
	}

	public ApiException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ApiException(Throwable throwable) {
		super(throwable);
	}
}
