/*
 * ApiException subtype that can be created empty or with a detail message and the throwable that
 * caused it.
 */
package tv.dalbenia.android.api.exception;

import tv.dalbenia.android.api.ApiException;

@SuppressWarnings("serial")
public class ConnectionFailedException extends ApiException {
	public ConnectionFailedException() {
	}

	public ConnectionFailedException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
