package stb;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import backend.State;

/**
 * Stand-in for the subscriber's set-top box: a device on the service's AMQP broker. It takes the
 * app's remote-control commands (JSON-RPC 2.0 requests on the OUT exchange, routing key
 * route_<messagingId>) from its own queue and answers each on the IN exchange, to the request's
 * replyTo with its correlationId, with its player state: standby, volume, what plays (live channel,
 * programme, VOD, recording), position, tracks. Its line-up, guide and catalogue are the service's
 * data; a locked channel or an item above the subscriber's playback audience plays only with the
 * parental PIN, else the box answers that it needs it.
 */
public class SetTopBox implements Closeable {

	private static final ObjectMapper JSON = new ObjectMapper();
	private static final String NO_PIN = "{pin}";

	private final State service;
	private final JsonNode account;
	private final String exchangeIn;
	private final String exchangeOut;
	private Connection connection;
	private Channel channel;

	/** Every command in arrival order, as "method param param". */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	public volatile boolean standby;
	public volatile int volume = 40;
	public volatile boolean muted;
	public volatile boolean playing = true;
	/** What plays: LIVE (a channel), EPG (a past programme), VOD, NPVR, OPVR. */
	public volatile String mediaType = "LIVE";
	public volatile String channelKey;
	/** The VOD or recording, or the programme's epgId; 0 for a live channel. */
	public volatile int entityId;
	public volatile int audioTrack;
	public volatile int subtitleTrack = -1;
	private long positionBase;
	private long since;

	private SetTopBox(State service) {
		this.service = service;
		account = service.stbAccounts.get(0);
		JsonNode cfg = service.data.get("configuration");
		exchangeIn = cfg.get("remoteControlAppInMessagingExchangeName").asText();
		exchangeOut = cfg.get("remoteControlAppOutMessagingExchangeName").asText();
		channelKey = service.data.get("channels").get(0).get("channelKey").asText();
		since = System.currentTimeMillis();
	}

	/** Switches the box on: it logs in to the broker with its own account and listens for commands. */
	public static SetTopBox start(State service, String amqpUrl, String vhost) throws Exception {
		SetTopBox box = new SetTopBox(service);
		ConnectionFactory f = new ConnectionFactory();
		f.setUri(amqpUrl);
		f.setVirtualHost(vhost);
		f.setUsername(box.account.get("amqpUser").asText());
		f.setPassword(box.account.get("amqpPassword").asText());
		box.connection = f.newConnection();
		box.channel = box.connection.createChannel();
		String id = box.account.get("messagingId").asText();
		String queue = "queue_" + box.exchangeOut + "_" + id;
		box.channel.queueDeclare(queue, false, false, false, null);
		// a box that boots does not act on commands sent while it was off
		box.channel.queuePurge(queue);
		box.channel.queueBind(queue, box.exchangeOut, "route_" + id);
		box.channel.basicConsume(queue, true, new DefaultConsumer(box.channel) {
			@Override
			public void handleDelivery(String tag, Envelope envelope, AMQP.BasicProperties props, byte[] body) throws IOException {
				box.handle(props, body);
			}
		});
		return box;
	}

	/** Switches the box off: it leaves the broker and answers nothing more. */
	@Override
	public void close() throws IOException {
		if (connection != null && connection.isOpen()) {
			connection.close();
		}
	}

	private void handle(AMQP.BasicProperties props, byte[] body) throws IOException {
		JsonNode request = JSON.readTree(body);
		String method = request.path("method").asText();
		List<String> params = new ArrayList<>();
		for (JsonNode p : request.path("params")) {
			params.add(p.asText());
		}
		received.add((method + " " + String.join(" ", params)).trim());
		ObjectNode reply = JSON.createObjectNode().put("jsonrpc", "2.0");
		reply.set("id", request.get("id"));
		JsonNode result;
		try {
			// the service's state (PIN, audience, recordings) is read as the backend keeps it: under its lock
			synchronized (service) {
				result = command(method, params);
			}
		} catch (RuntimeException e) {
			result = null;
			reply.putObject("error").put("code", -32602).put("message", String.valueOf(e.getMessage()));
		}
		if (result != null) {
			reply.set("result", result);
		} else if (!reply.has("error")) {
			reply.putObject("error").put("code", -32601).put("message", "unknown method " + method);
		}
		AMQP.BasicProperties answer = new AMQP.BasicProperties.Builder().correlationId(props.getCorrelationId())
				.contentType("application/json").build();
		channel.basicPublish(exchangeIn, props.getReplyTo(), answer, JSON.writeValueAsBytes(reply));
	}

	private synchronized JsonNode command(String method, List<String> p) {
		switch (method) {
			case "getPlayerInfo2":
				return playerInfo();
			case "getAudioSubtitleTracks":
				return tracks();
			case "setAudioTrack":
				audioTrack = Integer.parseInt(p.get(0));
				return ok();
			case "setSubtitleTrack":
				subtitleTrack = Integer.parseInt(p.get(0));
				return ok();
			case "play":
				setPlaying(true);
				return ok();
			case "pause":
				setPlaying(false);
				return ok();
			case "stop":
				playing = false;
				positionBase = 0;
				return ok();
			case "seek":
				positionBase = Integer.parseInt(p.get(0));
				since = System.currentTimeMillis();
				return ok();
			case "setVolume":
				volume = Integer.parseInt(p.get(0));
				return ok();
			case "mute":
				muted = Boolean.parseBoolean(p.get(0));
				return ok();
			case "standby":
				standby = true;
				playing = false;
				return ok();
			case "wakeUp":
				standby = false;
				playing = true;
				return ok();
			case "keyTV":
				return playLive(channelKey, null, false);
			case "tvPlayLive":
				return playLive(p.get(0), pin(p, 1), true);
			case "tvChannelUp":
			case "tvChannelDown":
				return playLive(neighbour(method.endsWith("Up") ? 1 : -1), pin(p, 0), true);
			case "programPlay":
				return playProgramme(Integer.parseInt(p.get(0)), pin(p, 1));
			case "vodPlay":
				return playVod(Integer.parseInt(p.get(0)), pin(p, 2));
			case "npvrPlay":
			case "opvrPlay":
				return playRecording(method.startsWith("n") ? "NPVR" : "OPVR", Integer.parseInt(p.get(0)), pin(p, 1));
			case "dialogAction":
				return ok();
			default:
				return null;
		}
	}

	private JsonNode playLive(String key, String pin, boolean checkLock) {
		JsonNode c = channel(key);
		if (checkLock && c.get("parentalControl").asBoolean() && !pinOk(pin)) {
			return needPin();
		}
		start("LIVE", key, 0, 0);
		return checked(checkLock && c.get("parentalControl").asBoolean());
	}

	private JsonNode playProgramme(int epgId, String pin) {
		for (List<ObjectNode> programmes : service.guide.byChannel.values()) {
			for (ObjectNode e : programmes) {
				if (e.get("epgId").asInt() == epgId) {
					boolean locked = channel(e.get("channelKey").asText()).get("parentalControl").asBoolean() || aboveAudience(e);
					if (locked && !pinOk(pin)) {
						return needPin();
					}
					start("EPG", e.get("channelKey").asText(), epgId, 0);
					return checked(locked);
				}
			}
		}
		throw new IllegalArgumentException("no programme " + epgId);
	}

	private JsonNode playVod(int id, String pin) {
		JsonNode v = vod(id);
		if (aboveAudience(v) && !pinOk(pin)) {
			return needPin();
		}
		start("VOD", channelKey, id, 0);
		return checked(aboveAudience(v));
	}

	private JsonNode playRecording(String type, int id, String pin) {
		State.Recording r = "NPVR".equals(type) ? service.recordings.get(id) : null;
		boolean locked = r != null && (r.locked || aboveAudience(r.epg));
		if (locked && !pinOk(pin)) {
			return needPin();
		}
		start(type, r == null ? channelKey : r.epg.get("channelKey").asText(), id, 0);
		return checked(locked);
	}

	private void start(String type, String key, int id, long position) {
		standby = false;
		mediaType = type;
		channelKey = key;
		entityId = id;
		audioTrack = 0;
		subtitleTrack = -1;
		positionBase = position;
		since = System.currentTimeMillis();
		playing = true;
	}

	private void setPlaying(boolean play) {
		positionBase = position();
		since = System.currentTimeMillis();
		playing = play;
	}

	/** Seconds into what plays: a live channel is as far into its programme as the clock is. */
	public synchronized int position() {
		long now = System.currentTimeMillis();
		if ("LIVE".equals(mediaType)) {
			ObjectNode e = service.guide.at(channelKey, now);
			return e == null ? 0 : (int) ((now - e.get("startTimestamp").asLong()) / 1000);
		}
		return (int) Math.min(duration(), positionBase + (playing ? (now - since) / 1000 : 0));
	}

	private int duration() {
		switch (mediaType) {
			case "VOD":
				return vod(entityId).get("duration").asInt();
			case "LIVE": {
				ObjectNode e = service.guide.at(channelKey, System.currentTimeMillis());
				return e == null ? 0 : (int) ((e.get("endTimestamp").asLong() - e.get("startTimestamp").asLong()) / 1000);
			}
			case "EPG": {
				ObjectNode e = programme(entityId);
				return (int) ((e.get("endTimestamp").asLong() - e.get("startTimestamp").asLong()) / 1000);
			}
			default:
				return 3600;
		}
	}

	private ObjectNode playerInfo() {
		ObjectNode r = JSON.createObjectNode();
		r.put("standbyMode", standby).put("timestamp", System.currentTimeMillis()).put("mode", mediaType).put("pig", false);
		ObjectNode cap = r.putObject("capability");
		boolean live = "LIVE".equals(mediaType);
		for (String k : new String[] {"canPlay", "canPause", "canStop", "canGetPosition", "canPvr", "canRecord"}) {
			cap.put(k, true);
		}
		for (String k : new String[] {"canSeek", "canFastForward", "canFastRewind", "canWatchFromBegining"}) {
			cap.put(k, !live);
		}
		r.putObject("volume").put("isMuted", muted).put("level", volume);
		r.putObject("state").put("duration", duration()).put("playing", playing).put("speed", playing ? 1 : 0)
				.put("position", position()).put("startTime", since).put("recording", false).put("recordingPosition", 0)
				.put("recordTV", false);
		ArrayNode audio = audioLanguages(), subtitles = subtitleLanguages();
		r.putObject("flags").put("aspect_ratio", "16:9").put("audio_subtitle_tracks", audio.size() + subtitles.size() > 0)
				.put("hd", true).put("teletext", false).put("background", false)
				.put("chapters", "VOD".equals(mediaType) && vod(entityId).path("chapters").size() > 0);
		ObjectNode m = r.putObject("media");
		JsonNode c = channel(channelKey);
		m.put("channelKey", channelKey).put("channelType", "IPTV").put("dvb", false).put("beforeStopChannel", false);
		m.put("channelName", c.get("channelName").asText());
		m.put("entityType", live ? "EPG" : mediaType).put("entityId", live ? 0 : entityId);
		State.Recording recording = "NPVR".equals(mediaType) ? service.recordings.get(entityId) : null;
		JsonNode shown = live ? service.guide.at(channelKey, System.currentTimeMillis())
				: "EPG".equals(mediaType) ? programme(entityId) : "VOD".equals(mediaType) ? vod(entityId)
				: recording == null ? null : recording.epg;
		if (shown != null) {
			if (shown.has("epgId")) {
				m.put("epgId", shown.get("epgId").asText());
			}
			if ("VOD".equals(mediaType)) {
				m.put("contentProvider", shown.get("contentProviderCode").asText());
				m.remove("channelKey");
				m.remove("channelName");
			}
			m.put("programName", shown.get("title").asText()).put("programDescription", shown.path("shortDescription").asText());
		}
		boolean locked = c.get("parentalControl").asBoolean() || (shown != null && aboveAudience(shown));
		r.putObject("parentalControl").put("isLocked", locked).put("requiredPin", locked);
		return r;
	}

	private ObjectNode tracks() {
		ObjectNode r = JSON.createObjectNode();
		ArrayNode audio = audioLanguages(), subtitles = subtitleLanguages();
		r.put("audio", audioTrack);
		ArrayNode a = r.putArray("audioTracks");
		for (int i = 0; i < audio.size(); i++) {
			a.addObject().put("id", i).put("language", audio.get(i).asText()).put("channels", "VOD".equals(mediaType) ? "5.1" : "2.0");
		}
		r.put("subtitle", subtitleTrack);
		ArrayNode s = r.putArray("subtitleTracks");
		for (int i = 0; i < subtitles.size(); i++) {
			s.addObject().put("id", i).put("language", subtitles.get(i).asText()).put("channels", "");
		}
		return r;
	}

	private ArrayNode audioLanguages() {
		ArrayNode a = JSON.createArrayNode();
		if ("VOD".equals(mediaType)) {
			JsonNode l = vod(entityId).path("audioLanguages");
			if (l.isArray()) {
				a.addAll((ArrayNode) l);
			}
		} else {
			a.add(channel(channelKey).get("originalLanguage").asText());
		}
		return a;
	}

	private ArrayNode subtitleLanguages() {
		ArrayNode a = JSON.createArrayNode();
		JsonNode s = "VOD".equals(mediaType) ? vod(entityId).path("subtitleLanguages") : null;
		if (s != null && s.isArray()) {
			a.addAll((ArrayNode) s);
		}
		return a;
	}

	private String neighbour(int step) {
		List<JsonNode> channels = new ArrayList<>();
		service.data.get("channels").forEach(channels::add);
		channels.sort((x, y) -> x.get("channelNumber").asInt() - y.get("channelNumber").asInt());
		for (int i = 0; i < channels.size(); i++) {
			if (channels.get(i).get("channelKey").asText().equals(channelKey)) {
				return channels.get(Math.floorMod(i + step, channels.size())).get("channelKey").asText();
			}
		}
		return channels.get(0).get("channelKey").asText();
	}

	private JsonNode channel(String key) {
		for (JsonNode c : service.data.get("channels")) {
			if (c.get("channelKey").asText().equals(key)) {
				return c;
			}
		}
		throw new IllegalArgumentException("no channel " + key);
	}

	private JsonNode vod(int id) {
		for (JsonNode v : service.data.get("vod")) {
			if (v.get("entityId").asInt() == id) {
				return v;
			}
		}
		throw new IllegalArgumentException("no VOD " + id);
	}

	private ObjectNode programme(int epgId) {
		for (List<ObjectNode> programmes : service.guide.byChannel.values()) {
			for (ObjectNode e : programmes) {
				if (e.get("epgId").asInt() == epgId) {
					return e;
				}
			}
		}
		throw new IllegalArgumentException("no programme " + epgId);
	}

	private boolean aboveAudience(JsonNode item) {
		JsonNode a = item.get("audience");
		return a != null && !a.isNull() && State.AUDIENCES.indexOf(a.asText()) > State.AUDIENCES.indexOf(service.playbackAudience);
	}

	private static String pin(List<String> params, int index) {
		return index < params.size() ? params.get(index) : null;
	}

	/** The PIN the app sent, checked against the subscriber's parental PIN as the service keeps it. */
	private boolean pinOk(String pin) {
		return pin != null && !NO_PIN.equals(pin) && md5(pin).equals(service.parentalPinHash);
	}

	private static ObjectNode ok() {
		return JSON.createObjectNode();
	}

	private static ObjectNode needPin() {
		return JSON.createObjectNode().put("requiredPin", true).put("parentalLock", true).put("pinOk", false);
	}

	private static ObjectNode checked(boolean locked) {
		ObjectNode r = JSON.createObjectNode().put("requiredPin", locked);
		if (locked) {
			r.put("parentalLock", true).put("pinOk", true);
		}
		return r;
	}

	private static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the box alone against the broker on 127.0.0.1:5672, with the data file's subscriber. */
	public static void main(String[] args) throws Exception {
		SetTopBox box = start(new State(), "amqp://127.0.0.1:5672", "dalbenia");
		System.out.println("Set-top box " + box.account.get("messagingId").asText() + " is on; its commands follow");
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				box.close();
			} catch (IOException ignored) {
			}
		}));
		int seen = 0;
		while (true) {
			Thread.sleep(500);
			while (seen < box.received.size()) {
				System.out.println(box.received.get(seen++));
			}
		}
	}
}
