package tv.dalbenia.android.core.secureclient;

/**
 * Allows secure content to be played.
 */
public interface ISecureClient {

	/**
	 * Exception raised if client cannot be used
	 */
	 class SecureClientException extends Exception {
	}
	
	/**
	 * Exception raised if client is possibly not supported.
	 */
	 class PossiblyNotSupportedException extends SecureClientException {
	}


	/**
	 * Starts secure playback.
	 */
	public void play(boolean initialize) throws SecureClientException;

	/**
	 * Determines if the phone is rooted.
	 */
	public boolean isPhoneRooted();
	
}
