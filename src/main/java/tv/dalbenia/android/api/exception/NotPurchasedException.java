package tv.dalbenia.android.api.exception;

import tv.dalbenia.android.api.ApiException;

/**
 * This exception is thrown when user tries to stream content that he has not purchased.
 */
@SuppressWarnings("serial")
public class NotPurchasedException extends ApiException {
	public NotPurchasedException() {
	}

	/**
	 * The detail message goes up unchanged; no cause can be attached here.
	 */
	public NotPurchasedException(String detailMessage) {
		super(detailMessage);
	}
}
