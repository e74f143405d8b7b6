package tv.dalbenia.android.api.exception;

import tv.dalbenia.android.api.ApiException;

/**
 * The server answered with an error code or with a body that could not be read.
 */
@SuppressWarnings("serial")
public class ServerError extends ApiException {
	// no HTTP code known
	private int mResponseCode = -1;

	public ServerError() {
	}

	public ServerError(int httpCode) {
		super("HTTP " + httpCode);
		mResponseCode = httpCode;
	}

	public ServerError(String detailMessage) {
		super(detailMessage);
	}

	public ServerError(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ServerError(Throwable throwable) {
		super(throwable);
	}

	public int getResponseCode() {
		return mResponseCode;
	}
}
