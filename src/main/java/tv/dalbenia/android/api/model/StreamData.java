/*
 * Immutable bundle of a stream address, its encryption scheme, a resume position and a timeshift
 * flag, all fixed in the constructor.
 */
package tv.dalbenia.android.api.model;

public class StreamData {

	public enum Encryption {
		NONE, SECUREMEDIA, VERIMATRIX
	}

	private final String streamURI;

	private final Encryption encryption;

	/**
	 * Position from which the user should continue watching.
	 */
	private final double watchPosition;
	
	private final boolean timeshiftEndTrimmed;
	


	/**
	 * Arguments are stored as given, with no null checks.
	 */
	public StreamData(String streamURI, double watchPosition, boolean timeshiftEndTrimmed, Encryption encryption) {
		this.streamURI = streamURI;
		this.watchPosition = watchPosition;
		this.timeshiftEndTrimmed = timeshiftEndTrimmed;
		this.encryption = encryption;
	}

	public String getStreamURI() {
		return streamURI;
	}

	public Encryption getEncryption() {
		return encryption;
	}

	/**
	 * Any value other than NONE counts, a null encryption included.
	 */
	public boolean isEncrypted() {
		return encryption != Encryption.NONE;
	}

	public double getWatchPosition() {
		return watchPosition;
	}
	
	public boolean isTimeshiftEndTrimmed() {
		return timeshiftEndTrimmed;
	}
}
