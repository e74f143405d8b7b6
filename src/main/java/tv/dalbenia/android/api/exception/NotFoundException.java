/*
 * ApiException subtype built either without arguments or with a detail message passed to
 * ApiException.
 */
package tv.dalbenia.android.api.exception;

import tv.dalbenia.android.api.ApiException;

@SuppressWarnings("serial")
public class NotFoundException extends ApiException {
	public NotFoundException() {
	}

	public NotFoundException(String detailMessage) {
		super(detailMessage);
	}
}
