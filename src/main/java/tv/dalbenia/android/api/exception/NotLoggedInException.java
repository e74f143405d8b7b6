/*
 * ApiException subtype built either without arguments or with a detail message passed to
 * ApiException.
 */
package tv.dalbenia.android.api.exception;

import tv.dalbenia.android.api.ApiException;

@SuppressWarnings("serial")
public class NotLoggedInException extends ApiException {
	public NotLoggedInException() {
	}

	public NotLoggedInException(String detailMessage) {
		super(detailMessage);
	}
}
