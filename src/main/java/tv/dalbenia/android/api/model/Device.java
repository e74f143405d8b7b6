package tv.dalbenia.android.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A paired device. The list shows set-top boxes and separators as devices too; equality is by
 * deviceId.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Device {
	private static final String SEPARATOR_ID = ":listSeparator";

	public String deviceId;
	public String deviceName;
	public long lastLoginTimestamp;
	public boolean iSTBDevice;
	public boolean isCurrentDevice;

	public static Device newInstance(String id, String name) {
		Device d = new Device();
		d.deviceId = id;
		d.deviceName = name;
		return d;
	}

	public static Device newStbDeviceInstance(String stbCode, String name) {
		Device d = newInstance(stbCode, name);
		d.iSTBDevice = true;
		return d;
	}

	/**
	 * The caption goes to deviceName.
	 */
	public static Device newSeparator(String caption) {
		return newInstance(SEPARATOR_ID, caption);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Device && (deviceId == null ? ((Device) o).deviceId == null : deviceId.equals(((Device) o).deviceId));
	}

	@Override
	public int hashCode() {
		return deviceId == null ? 0 : deviceId.hashCode();
	}
}
