/*
 * ApiException subtype created either empty or wrapping the throwable that caused it.
 */
package tv.dalbenia.android.api.exception;

import tv.dalbenia.android.api.ApiException;

@SuppressWarnings("serial")
public class FatalException extends ApiException {
	public FatalException() {
	}

	public FatalException(Throwable throwable) {
		super(throwable);
	}
}
