package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The data file and the demo subscriber's state, kept in memory. Public fields are there for tests;
 * requests change them only through the routes the app calls.
 */
public class State {
	public static final List<String> AUDIENCES = Arrays.asList("NOT_RATED", "OVER_12", "OVER_15", "OVER_18");
	static final ObjectMapper JSON = new ObjectMapper();

	public final JsonNode data;
	public final JsonNode subscriber;
	public final Guide guide;
	final Map<Integer, JsonNode> vodById = new LinkedHashMap<>();
	final Map<String, JsonNode> channels = new LinkedHashMap<>();
	final Map<String, Integer> genreIds = new HashMap<>();

	/** Credit in cents: 0 in the data file, so rentals answer 462. Only tests raise it. */
	public long credit;
	/** Recording storage in seconds. */
	public long recordingStorage;
	public String parentalPinHash;
	public String listingAudience;
	public String playbackAudience;
	public final Map<String, String> prefs = new LinkedHashMap<>();
	public final List<Rental> rentals = new ArrayList<>();
	/** Watch positions by "TYPE:id", oldest first. */
	public final Map<String, Visit> visited = new LinkedHashMap<>();
	/** The subscriber's stars (0-5) by VOD id. */
	public final Map<Integer, Integer> ratings = new HashMap<>();
	public final Map<Integer, Recording> recordings = new LinkedHashMap<>();
	public final List<Integer> patterns = new ArrayList<>();
	public final List<ObjectNode> devices = new ArrayList<>();
	public final ArrayNode stbAccounts;
	/** Where the app's requests come from (a loopback client is at home); a test may move it abroad. */
	public String deviceCountry;
	public final List<String> permittedCountries = new ArrayList<>();
	/** Whether the subscription lets devices besides its set-top boxes use the service. */
	public boolean devicesEnabled;
	/** The subscription's state; only "ACTIVE" is served. */
	public String subscriptionState;
	/** The oldest app version the API still serves (X-DalbeniaTv-App-Version "Android#x.y"). */
	public String minimumAppVersion;
	public final List<ObjectNode> subscriptionChannels = new ArrayList<>();
	/** Sign-in: code to "pair the device", refresh token to "pair pending", access token to its refresh token. */
	public final Map<String, Boolean> codes = new HashMap<>();
	public final Map<String, Boolean> refreshTokens = new HashMap<>();
	public final Map<String, String> accessTokens = new HashMap<>();
	private int nextId = 1;

	public static class Rental {
		public int entityId;
		public long purchaseTime, expirationTime;
	}

	public static class Visit {
		public String type;
		public int id;
		public double position;
	}

	public static class Recording {
		public int id;
		public ObjectNode epg;
		public boolean locked;
		public final List<Integer> patterns = new ArrayList<>();
	}

	public State() throws IOException {
		try (InputStream in = State.class.getResourceAsStream("data.json")) {
			data = JSON.readTree(in);
		}
		subscriber = data.get("subscriber");
		for (JsonNode v : data.get("vod")) vodById.put(v.get("entityId").asInt(), v);
		for (JsonNode g : data.get("genres")) genreIds.put(g.get("name").asText(), g.get("id").asInt());
		for (JsonNode c : data.get("channels")) {
			channels.put(c.get("channelKey").asText(), c);
			ObjectNode sc = JSON.createObjectNode();
			sc.put("channelKey", c.get("channelKey").asText());
			sc.putNull("dvbChannelName");
			sc.putNull("dvbChannelType");
			sc.set("channelNumber", c.get("channelNumber"));
			sc.set("parentalControl", c.get("parentalControl"));
			sc.put("iptv", true);
			sc.put("dvb", false);
			subscriptionChannels.add(sc);
		}
		guide = new Guide(data);
		credit = subscriber.get("credit").asLong();
		recordingStorage = subscriber.get("recordingStorage").asLong();
		parentalPinHash = subscriber.get("parentalPinHash").textValue();
		listingAudience = subscriber.get("parentalListingAudience").asText();
		playbackAudience = subscriber.get("parentalPlaybackAudience").asText();
		stbAccounts = subscriber.get("stbAccounts").deepCopy();
		deviceCountry = subscriber.get("homeCountry").asText();
		for (JsonNode c : subscriber.get("permittedCountries")) permittedCountries.add(c.asText());
		devicesEnabled = subscriber.get("devicesEnabled").asBoolean();
		subscriptionState = subscriber.get("subscriptionState").asText();
		minimumAppVersion = data.get("minimumAppVersion").asText();
		long now = System.currentTimeMillis();
		for (JsonNode d : subscriber.get("devices")) {
			ObjectNode o = JSON.createObjectNode();
			o.put("deviceId", d.get("deviceId").asText());
			o.set("deviceName", d.get("deviceName"));
			o.put("lastLoginTimestamp", now - d.get("lastLoginHoursAgo").asLong() * 3600000L);
			devices.add(o);
		}
		for (JsonNode r : subscriber.get("recordings")) {
			LocalDate day = LocalDate.now().plusDays(r.get("dayOffset").asInt());
			long at = day.atTime(LocalTime.parse(r.get("at").asText())).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
			ObjectNode p = guide.at(r.get("channelKey").asText(), at);
			if (p != null) record(p);
		}
	}

	int newId() {
		return nextId++;
	}

	Recording record(ObjectNode epg) {
		for (Recording r : recordings.values()) {
			if (r.epg == epg) return r;
		}
		Recording r = new Recording();
		r.id = 700000 + newId();
		r.epg = epg;
		recordings.put(r.id, r);
		return r;
	}

	/** Seconds of recording storage used; each recording counts its programme's length. */
	long storageUsed() {
		long used = 0;
		for (Recording r : recordings.values()) used += seconds(r.epg);
		return used;
	}

	long storageRemaining() {
		return Math.max(0, recordingStorage - storageUsed());
	}

	static long seconds(JsonNode epg) {
		return (epg.get("endTimestamp").asLong() - epg.get("startTimestamp").asLong()) / 1000;
	}

	Rental activeRental(int entityId) {
		for (Rental r : rentals) {
			if (r.entityId == entityId && r.expirationTime > System.currentTimeMillis()) return r;
		}
		return null;
	}

	void pairDevice(String deviceId, String name) {
		for (ObjectNode d : devices) {
			if (d.get("deviceId").asText().equals(deviceId)) {
				d.put("lastLoginTimestamp", System.currentTimeMillis());
				return;
			}
		}
		ObjectNode d = JSON.createObjectNode();
		d.put("deviceId", deviceId);
		d.put("deviceName", name);
		d.put("lastLoginTimestamp", System.currentTimeMillis());
		devices.add(d);
	}

	/** True when an entity's audience is at most the given one (no audience given: everything). */
	static boolean allowed(JsonNode entity, String audience) {
		JsonNode a = entity.get("audience");
		return audience == null || a == null || a.isNull() || AUDIENCES.indexOf(a.asText()) <= AUDIENCES.indexOf(audience);
	}

	/** A VOD item as the app reads it, with this subscriber's rental, rating and watch position. */
	ObjectNode vod(JsonNode v) {
		int id = v.get("entityId").asInt();
		ObjectNode o = JSON.createObjectNode().put("type", "VOD");
		o.setAll((ObjectNode) v.deepCopy());
		o.remove(Arrays.asList("votes", "addedDaysAgo", "chapters"));
		long created = System.currentTimeMillis() - v.get("addedDaysAgo").asLong() * 86400000L;
		o.put("createdTimestamp", created);
		o.put("startTimestamp", created);
		o.put("chapterCount", v.path("chapters").size());
		int price = v.get("price").asInt();
		if (price > 0) o.putArray("formattedPrices").add(money(price));
		Integer stars = ratings.get(id);
		if (stars != null) {
			int votes = v.get("votes").asInt();
			o.put("rating", Math.round((v.get("rating").asDouble() * votes + stars * 2) / (votes + 1) * 10) / 10.0);
		}
		Rental r = activeRental(id);
		if (r != null) {
			o.put("purchaseTime", r.purchaseTime);
			o.put("expirationTime", r.expirationTime);
		}
		Visit visit = visited.get("VOD:" + id);
		o.put("watchPosition", visit == null ? 0 : (int) visit.position);
		return o;
	}

	String money(long cents) {
		return String.format("%d.%02d %s", cents / 100, cents % 100, subscriber.get("currency").asText());
	}

	/** A recording as the app reads it; its times include the channel's overlaps. */
	ObjectNode recording(Recording r) {
		JsonNode c = channels.get(r.epg.get("channelKey").asText());
		long start = r.epg.get("startTimestamp").asLong() - c.get("programStartOverlapTime").asLong();
		long end = r.epg.get("endTimestamp").asLong() + c.get("programEndOverlapTime").asLong();
		long now = System.currentTimeMillis();
		ObjectNode o = JSON.createObjectNode().put("type", "NPVR").put("pvrProgramId", r.id);
		for (String k : new String[] {"epgId", "channelKey", "title", "shortDescription", "coverImage", "genres", "audience", "series"}) {
			if (r.epg.has(k)) o.set(k, r.epg.get(k));
		}
		o.put("startTimestamp", start).put("endTimestamp", end);
		o.put("recordingState", now < start ? "NEW" : now < end ? "RUNNING" : "DONE");
		ArrayNode p = o.putArray("pvrPatterns");
		for (int id : r.patterns) p.add(id);
		o.put("parentalControl", r.locked);
		Visit visit = visited.get("NPVR:" + r.id);
		o.put("watchPosition", visit == null ? 0 : (int) visit.position);
		return o;
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
