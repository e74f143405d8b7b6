package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The programme guide: each channel's schedule repeated without gaps from epgHistoryDays before
 * today's local midnight to guideDaysAhead days after it.
 */
public class Guide {
	public final Map<String, List<ObjectNode>> byChannel = new LinkedHashMap<>();
	final Map<Integer, ObjectNode> byId = new HashMap<>();

	Guide(JsonNode data) {
		ZoneId zone = ZoneId.systemDefault();
		LocalDate today = LocalDate.now(zone);
		long from = today.minusDays(data.get("configuration").get("epgHistoryDays").asInt()).atStartOfDay(zone).toInstant().toEpochMilli();
		long to = today.plusDays(data.get("guideDaysAhead").asInt() + 1).atStartOfDay(zone).toInstant().toEpochMilli();
		int ch = 0;
		for (JsonNode c : data.get("channels")) {
			String key = c.get("channelKey").asText();
			JsonNode schedule = data.get("schedules").get(key);
			List<ObjectNode> list = new ArrayList<>();
			ch++;
			long t = from;
			for (int i = 0; t < to; i++) {
				JsonNode s = schedule.get(i % schedule.size());
				long end = t + s.get("min").asLong() * 60000L;
				ObjectNode p = State.JSON.createObjectNode().put("type", "EPG").put("epgId", ch * 100000 + i).put("channelKey", key);
				p.put("name", s.get("name").asText()).put("title", s.get("name").asText());
				p.put("shortDescription", s.get("desc").asText());
				p.put("coverImage", "/img/epg/" + key + ".png");
				p.put("startTimestamp", t).put("endTimestamp", end);
				p.putArray("genres").add(s.get("genre").asText());
				if (s.has("audience")) p.put("audience", s.get("audience").asText());
				p.put("series", s.path("series").asBoolean());
				p.set("timeShiftEnabled", c.get("timeShiftEnabled"));
				p.set("npvrEnabled", c.get("npvrEnabled"));
				list.add(p);
				byId.put(p.get("epgId").asInt(), p);
				t = end;
			}
			byChannel.put(key, list);
		}
	}

	/** The programme airing on a channel at a time, or null. */
	public ObjectNode at(String channelKey, long time) {
		for (ObjectNode p : byChannel.getOrDefault(channelKey, new ArrayList<>())) {
			if (p.get("startTimestamp").asLong() <= time && time < p.get("endTimestamp").asLong()) return p;
		}
		return null;
	}
}
