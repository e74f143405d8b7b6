package tv.dalbenia.android.core;

/**
 * A fragment with a detail of its own that Back closes first.
 */
public interface ICloseableDetail {
	/**
	 * @return true when a detail was open and is now closed
	 */
	public boolean closeActivateDetail();
}
