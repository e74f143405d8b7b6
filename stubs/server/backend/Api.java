package backend;

import backend.BackendServer.Fail;
import backend.BackendServer.Req;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/** The /sws/ routes of server-api.md 3, answering from the data and the subscriber's state. */
class Api {
	private final State s;
	private final String baseUrl;

	Api(State state, String baseUrl) {
		s = state;
		this.baseUrl = baseUrl;
	}

	/** Answers one route (path without "/sws/"); null answers "{}". */
	JsonNode handle(String path, Req r) throws IOException {
		long now = System.currentTimeMillis();
		switch (path) {
			case "subscription/settings/subscription-configuration.json": {
				ObjectNode o = obj().put("parentalPinHash", s.parentalPinHash)
						.put("parentalListingAudience", s.listingAudience).put("parentalPlaybackAudience", s.playbackAudience);
				for (String k : new String[] {"subscription", "locality", "isp", "tariff", "currency", "altCurrency", "tvodOrdered",
						"offers", "securemediaId", "securemediaPassword", "username", "identityId"}) {
					o.set(k, s.subscriber.get(k));
				}
				ObjectNode identity = o.putArray("identities").addObject().put("identityId", s.subscriber.get("identityId").asInt());
				ArrayNode stbs = identity.putArray("subscriptionStbAccounts");
				for (JsonNode stb : s.stbAccounts) {
					ObjectNode a = stbs.addObject().put("code", stb.get("code").asText());
					a.set("deviceName", stb.get("deviceName"));
					a.put("messagingId", stb.get("messagingId").asText()).set("stbAssigned", stb.get("stbAssigned"));
				}
				o.putArray("subscriptionChannels").addAll(s.subscriptionChannels);
				return o;
			}
			case "server/tv/channels.json": {
				ObjectNode o = obj();
				ArrayNode list = o.putArray("channels");
				ObjectNode purchased = o.putObject("purchasedChannels");
				for (JsonNode c : s.channels.values()) {
					list.add(((ObjectNode) c.deepCopy()).without(List.of("channelNumber", "parentalControl")));
				}
				for (ObjectNode sc : s.subscriptionChannels) {
					if (sc.get("iptv").asBoolean()) purchased.put(sc.get("channelKey").asText(), true);
				}
				return o;
			}
			case "server/settings/configuration.json":
				return s.data.get("configuration");
			case "subscription/welcome-screen.json": {
				ArrayNode a = State.JSON.createArrayNode();
				for (JsonNode w : s.data.get("welcome")) {
					ArrayNode items = a.addObject().put("type", w.get("type").asText()).put("title", w.get("title").asText()).putArray("entities");
					for (JsonNode e : w.get("entities")) {
						JsonNode item = e.isInt() ? s.vod(s.vodById.get(e.asInt())) : e;
						if (State.allowed(item, r.p("audience"))) items.add(item);
					}
				}
				return a;
			}
			case "server/tv/channels-program.json": {
				ObjectNode epgs = obj();
				for (String key : s.channels.keySet()) {
					ObjectNode p = s.guide.at(key, now);
					if (p != null) epgs.set(key, p);
				}
				return obj().set("epgs", epgs);
			}
			case "server/tv/channel-programs.json": {
				long from = Long.parseLong(r.need("fromTimestamp")), to = Long.parseLong(r.need("toTimestamp"));
				ArrayNode a = State.JSON.createArrayNode();
				for (ObjectNode p : s.guide.byChannel.getOrDefault(r.need("channelKey"), Collections.emptyList())) {
					if (p.get("startTimestamp").asLong() < to && p.get("endTimestamp").asLong() > from) a.add(p);
				}
				return a;
			}
			case "server/vod/entity-detail.json":
				return s.vod(vod(r.num("entityId")));
			case "server/tv/epg-detail.json":
				return epg(r.num("epgId"));
			case "subscription/vod/pvr-program-detail.json":
				return s.recording(recording(r.num("pvrProgramId")));
			case "subscription/vod/purchased-entities.json":
			case "subscription/vod/purchased-entities-history.json": {
				boolean history = path.endsWith("history.json");
				List<ObjectNode> l = new ArrayList<>();
				for (State.Rental rent : s.rentals) {
					if (!history && rent.expirationTime <= now) continue;
					ObjectNode e = s.vod(s.vodById.get(rent.entityId)).put("purchaseTime", rent.purchaseTime).put("expirationTime", rent.expirationTime);
					if (State.allowed(e, r.p("audience"))) l.add(0, e);
				}
				return BackendServer.page(l, r);
			}
			case "subscription/vod/pvr-programs.json": {
				List<ObjectNode> l = new ArrayList<>();
				for (State.Recording rec : s.recordings.values()) {
					ObjectNode e = s.recording(rec);
					boolean recorded = !"NEW".equals(e.get("recordingState").asText());
					if (r.p("isRecorded") == null || Boolean.parseBoolean(r.p("isRecorded")) == recorded) l.add(e);
				}
				l.sort(Comparator.comparingLong(e -> e.get("startTimestamp").asLong()));
				return BackendServer.page(l, r).put("recordingTimeRemaining", s.storageRemaining()).put("recordingTimeUsed", s.storageUsed());
			}
			case "subscription/vod/pvr-time-used.json":
				return obj().put("recordingTimeRemaining", s.storageRemaining()).put("recordingTimeUsed", s.storageUsed());
			case "subscription/content/get-visited.json": {
				List<ObjectNode> l = new ArrayList<>();
				for (State.Visit v : s.visited.values()) {
					if (r.p("contentDataType") != null && !r.p("contentDataType").isEmpty() && !r.p("contentDataType").equalsIgnoreCase(v.type)) continue;
					ObjectNode e = visitedEntity(v);
					if (e != null && State.allowed(e, r.p("audience"))) l.add(0, e.put("entityId", v.id).put("watchPosition", (int) v.position));
				}
				return BackendServer.page(l, r);
			}
			case "subscription/content/add-visited.json": {
				State.Visit v = new State.Visit();
				v.type = r.need("contentDataType").toUpperCase();
				v.id = r.num("contentId");
				v.position = Double.parseDouble(r.need("watchPosition").replace(',', '.'));
				s.visited.remove(v.type + ":" + v.id);
				s.visited.put(v.type + ":" + v.id, v);
				return null;
			}
			case "subscription/content/delete-visited.json":
				if (r.p("contentId") == null) {
					s.visited.clear();
				} else {
					s.visited.remove(r.need("contentType").toUpperCase() + ":" + r.num("contentId"));
				}
				return State.JSON.createArrayNode();
			case "subscription/vod/entity-start-player.json": {
				vod(r.num("entityId"));
				State.Visit v = s.visited.get("VOD:" + r.num("entityId"));
				return obj().put("watchPosition", v == null ? 0 : v.position);
			}
			case "subscription/search/search.json":
				return Search.run(s, r);
			case "server/vod/genre-entries.json":
				return obj().set("entities", s.data.get("genres"));
			case "server/vod/entity-chapters.json": {
				JsonNode v = vod(r.num("entityId"));
				ArrayNode a = State.JSON.createArrayNode();
				int n = 0;
				for (JsonNode c : v.path("chapters")) {
					a.addObject().put("title", c.get(0).asText()).put("media", "/img/chapter/" + v.get("entityId").asInt() + "-" + ++n + ".png")
							.put("seconds", c.get(1).asInt());
				}
				return obj().set("entities", a);
			}
			case "subscription/settings/get-user-pref.json":
				return State.JSON.readTree(s.prefs.getOrDefault(r.need("name"), "[]"));
			case "subscription/settings/set-user-pref.json": {
				String value = r.need("value");
				try {
					State.JSON.readTree(value);
				} catch (JsonProcessingException e) {
					throw new Fail(400, "request.bad-json", "value is not JSON");
				}
				s.prefs.put(r.need("name"), value);
				return null;
			}
			case "subscription/settings/set-parental-pin-control.json": {
				String listing = audience(r.need("parentalListingAudience")), playback = audience(r.need("parentalPlaybackAudience"));
				s.listingAudience = listing;
				s.playbackAudience = playback;
				return null;
			}
			case "subscription/settings/parental-pin-hash.json":
				return obj().put("parentalPinHash", s.parentalPinHash);
			case "subscription/settings/parental-pin-change.json":
				if (s.parentalPinHash != null && (r.p("oldPin") == null || !State.md5(r.p("oldPin")).equals(s.parentalPinHash))) {
					throw new Fail(461, "parental.wrong-pin", "the old PIN is wrong");
				}
				s.parentalPinHash = State.md5(r.need("pin"));
				return null;
			case "subscription/vod/pvr-lock-program.json":
				recording(r.num("pvrProgramId")).locked = Boolean.parseBoolean(r.need("lockState"));
				return null;
			case "subscription/vod/pvr-add-program.json": {
				ObjectNode p = recordable(r.num("epgId"));
				for (State.Recording rec : s.recordings.values()) {
					if (rec.epg == p) return obj().put("pvrProgramId", rec.id);
				}
				if (s.storageRemaining() < State.seconds(p)) throw new Fail(463, "npvr.not-enough-space", "not enough recording space");
				return obj().put("pvrProgramId", s.record(p).id);
			}
			case "subscription/vod/pvr-add-simple-pattern.json": {
				ObjectNode first = recordable(r.num("epgId"));
				int pattern = 800000 + s.newId();
				boolean any = false;
				for (ObjectNode p : s.guide.byChannel.get(first.get("channelKey").asText())) {
					if (p.get("startTimestamp").asLong() < first.get("startTimestamp").asLong() || !p.get("name").equals(first.get("name"))) continue;
					State.Recording rec = null;
					for (State.Recording x : s.recordings.values()) {
						if (x.epg == p) rec = x;
					}
					if (rec == null && s.storageRemaining() >= State.seconds(p)) rec = s.record(p);
					if (rec != null) {
						rec.patterns.add(pattern);
						any = true;
					}
				}
				if (!any) throw new Fail(463, "npvr.not-enough-space", "not enough recording space");
				s.patterns.add(pattern);
				return obj().put("pvrPatternId", pattern);
			}
			case "subscription/vod/pvr-remove-program.json":
				s.recordings.remove(recording(r.num("pvrProgramId")).id);
				return null;
			case "subscription/vod/pvr-remove-pattern.json": {
				Integer pattern = r.num("pvrPatternId");
				if (!s.patterns.remove(pattern)) throw new Fail(404, "npvr.pattern-not-found", "no such pattern");
				boolean all = Boolean.parseBoolean(r.p("includePvrPrograms"));
				for (Iterator<State.Recording> it = s.recordings.values().iterator(); it.hasNext(); ) {
					State.Recording rec = it.next();
					if (!rec.patterns.remove(pattern)) continue;
					if (all || rec.epg.get("startTimestamp").asLong() > now) it.remove();
				}
				return null;
			}
			case "subscription/vod/purchase-entity.json": {
				JsonNode v = vod(r.num("id"));
				if (s.parentalPinHash != null && (r.p("pin") == null || !State.md5(r.p("pin")).equals(s.parentalPinHash))) {
					throw new Fail(461, "purchase.wrong-pin", "wrong PIN");
				}
				int price = v.get("price").asInt();
				if (price <= 0) throw new Fail(400, "purchase.not-rentable", "the item is not for rent");
				State.Rental rent = s.activeRental(v.get("entityId").asInt());
				if (rent == null) {
					if (s.credit < price) throw new Fail(462, "purchase.insufficient-credit", "not enough credit");
					s.credit -= price;
					rent = new State.Rental();
					rent.entityId = v.get("entityId").asInt();
					rent.purchaseTime = now;
					rent.expirationTime = now + v.get("expirationPeriod").asLong() * 1000;
					s.rentals.add(rent);
				}
				return obj().put("expirationTime", rent.expirationTime).put("remainingCredit", s.money(s.credit));
			}
			case "subscription/vod/rate-entity.json": {
				vod(r.num("entityId"));
				int stars = r.num("rating");
				if (stars < 0 || stars > 5) throw new Fail(400, "rating.out-of-range", "rating is 0-5");
				s.ratings.put(r.num("entityId"), stars);
				return null;
			}
			case "subscription/settings/paired-devices.json":
				return devices();
			case "subscription/settings/remove-device.json":
				if (!s.devices.remove(device(r.need("deviceId")))) throw new Fail(404, "device.not-found", "no such device");
				return devices();
			case "subscription/settings/set-device-name.json":
				if (r.p("subscriptionStbAccountCode") != null) {
					for (JsonNode stb : s.stbAccounts) {
						if (stb.get("code").asText().equals(r.p("subscriptionStbAccountCode"))) {
							((ObjectNode) stb).put("deviceName", r.need("deviceName"));
							return devices();
						}
					}
					throw new Fail(404, "device.not-found", "no such set-top box");
				}
				device(r.need("deviceId")).put("deviceName", r.need("deviceName"));
				return devices();
			case "subscription/settings/set-subscription-channels.json":
				for (String entry : r.all("subscriptionChannel")) {
					String[] f = entry.split(";", -1);
					for (ObjectNode sc : s.subscriptionChannels) {
						String key = sc.get("channelKey").isNull() ? "DVB:" + sc.get("dvbChannelName").asText() : sc.get("channelKey").asText();
						if (key.equals(f[0])) sc.put("channelNumber", Integer.parseInt(f[1])).put("parentalControl", Boolean.parseBoolean(f[2]));
					}
				}
				s.subscriptionChannels.sort(Comparator.comparingInt(sc -> sc.get("channelNumber").asInt()));
				return null;
			case "server/streaming/uris.json": {
				// a stream offered to other device types only has no uri for this one
				String name = stream(r, now);
				JsonNode streaming = s.data.path("streaming"), only = streaming.path("deviceTypes").path(name);
				if (only.isArray() && !only.toString().contains("\"" + r.p("deviceType") + "\"")) {
					return obj().set("uris", State.JSON.createArrayNode());
				}
				return obj().put("uri", baseUrl + "/streams/" + name + ".mp4")
						.put("securemediaEncrypted", streaming.path("securemediaEncrypted").toString().contains("\"" + name + "\""))
						.put("verimatrixEncrypted", false);
			}
			default:
				throw new Fail(404, "not-found", path);
		}
	}

	/** Checks a stream request against the item, the channel's flags and the rental; returns the stream's name. */
	private String stream(Req r, long now) {
		String type = r.need("serviceType");
		switch (type) {
			case "VOD_MOVIE":
			case "VOD_TRAILER": {
				JsonNode v = vod(r.num("contentId"));
				if (type.equals("VOD_TRAILER")) {
					if (!v.get("trailer").asBoolean()) throw new Fail(404, "content.no-trailer", "no trailer");
					return "trailer-" + v.get("entityId").asInt();
				}
				if (v.get("price").asInt() > 0 && s.activeRental(v.get("entityId").asInt()) == null) {
					throw new Fail(404, "content.not-purchased", "rent the item first");
				}
				return "vod-" + v.get("entityId").asInt();
			}
			case "NPVR": {
				State.Recording rec = recording(r.num("contentId"));
				if (rec.epg.get("startTimestamp").asLong() > now) throw new Fail(404, "npvr.not-recorded", "not recorded yet");
				return "npvr-" + rec.id;
			}
			case "LIVE_TV":
			case "STARTOVER_TV":
			case "TIMESHIFT_TV": {
				JsonNode c = s.channels.get(r.need("channelKey"));
				if (c == null) throw new Fail(404, "channel.not-found", r.p("channelKey"));
				String flag = type.equals("LIVE_TV") ? "liveTvPlayable" : type.equals("STARTOVER_TV") ? "startOverTvEnabled" : "timeShiftEnabled";
				if (!c.get(flag).asBoolean()) throw new Fail(400, "channel.service-not-enabled", flag);
				if (!type.equals("LIVE_TV")) {
					long minutes = c.get("storedMediaDuration").asLong();
					if (Long.parseLong(r.need("fromTimestamp")) < now - minutes * 60000) {
						throw new Fail(464, "timeshift.operation-error", "older than the channel keeps [" + minutes + "]");
					}
				}
				return type.toLowerCase() + "-" + c.get("channelKey").asText();
			}
			default:
				throw new Fail(400, "streaming.unknown-service-type", type);
		}
	}

	private static ObjectNode obj() {
		return State.JSON.createObjectNode();
	}

	private JsonNode vod(int id) {
		JsonNode v = s.vodById.get(id);
		if (v == null) throw new Fail(404, "entity.not-found", "no VOD item " + id);
		return v;
	}

	private ObjectNode epg(int id) {
		ObjectNode p = s.guide.byId.get(id);
		if (p == null) throw new Fail(404, "epg.not-found", "no programme " + id);
		return p;
	}

	private State.Recording recording(int id) {
		State.Recording rec = s.recordings.get(id);
		if (rec == null) throw new Fail(404, "npvr.not-found", "no recording " + id);
		return rec;
	}

	/** A programme the channel lets the subscriber record now (server-api.md 3.15). */
	private ObjectNode recordable(int epgId) {
		ObjectNode p = epg(epgId);
		JsonNode c = s.channels.get(p.get("channelKey").asText());
		long now = System.currentTimeMillis();
		boolean ok = c.get("npvrEnabled").isNull() || c.get("npvrEnabled").asBoolean();
		if (p.get("endTimestamp").asLong() < now) ok &= c.get("npvrForEndedProgram").asBoolean();
		else if (p.get("startTimestamp").asLong() < now) ok &= c.get("npvrForStartedProgram").asBoolean();
		if (!ok) throw new Fail(400, "npvr.not-allowed", "the channel does not record this programme");
		return p;
	}

	private ObjectNode visitedEntity(State.Visit v) {
		switch (v.type) {
			case "VOD":
				return s.vodById.containsKey(v.id) ? s.vod(s.vodById.get(v.id)) : null;
			case "EPG":
				return s.guide.byId.containsKey(v.id) ? s.guide.byId.get(v.id).deepCopy() : null;
			case "NPVR":
				return s.recordings.containsKey(v.id) ? s.recording(s.recordings.get(v.id)) : null;
			default:
				return null;
		}
	}

	private static String audience(String a) {
		if (!State.AUDIENCES.contains(a)) throw new Fail(400, "parental.unknown-audience", a);
		return a;
	}

	private ObjectNode device(String id) {
		for (ObjectNode d : s.devices) {
			if (d.get("deviceId").asText().equals(id)) return d;
		}
		throw new Fail(404, "device.not-found", "no such device");
	}

	private ArrayNode devices() {
		return State.JSON.createArrayNode().addAll(s.devices);
	}
}
