package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * search.json over the VOD catalogue, the subscriber's recordings and the guide: text, field.*
 * filters (values of one field are alternatives, "[a TO b]" is a range), audience, sort, paging,
 * and facet counts over the hits.
 */
class Search {
	static final String[] FACETS = {"type", "genre", "channel", "contentProvider", "recordingState", "programAge"};

	static ObjectNode run(State s, BackendServer.Req r) {
		List<ObjectNode> corpus = new ArrayList<>();
		for (JsonNode v : s.vodById.values()) corpus.add(s.vod(v));
		for (State.Recording rec : s.recordings.values()) corpus.add(s.recording(rec));
		for (List<ObjectNode> l : s.guide.byChannel.values()) corpus.addAll(l);

		Map<String, Set<String>> filters = new LinkedHashMap<>();
		for (String name : r.params.keySet()) {
			if (name.startsWith("field.")) filters.put(name.substring(6), new LinkedHashSet<>(r.all(name)));
		}
		String text = r.p("search") == null ? "" : r.p("search").toLowerCase(Locale.ROOT).trim();
		List<ObjectNode> hits = new ArrayList<>();
		for (ObjectNode e : corpus) {
			if (State.allowed(e, r.p("audience")) && matches(e, text) && passes(s, e, filters)) hits.add(e);
		}
		String sort = r.p("sortField");
		if (sort != null) {
			Comparator<ObjectNode> c = Comparator.comparingDouble(e -> e.path(sort).asDouble(Double.NEGATIVE_INFINITY));
			hits.sort("DESC".equalsIgnoreCase(r.p("sortOrder")) ? c.reversed() : c);
		}

		ObjectNode o = BackendServer.page(hits, r);
		o.set("availableFacetFields", State.JSON.valueToTree(FACETS));
		o.putArray("availableSortFields").add("rating").add("startTimestamp");
		ObjectNode counts = o.putObject("selectedFacetFields");
		for (String f : FACETS) {
			Map<String, Integer> m = new HashMap<>();
			for (ObjectNode e : hits) {
				for (String v : values(s, e, f)) m.merge(v, 1, Integer::sum);
			}
			ObjectNode c = counts.putObject(f);
			m.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()))
					.forEach(x -> c.put(x.getKey(), x.getValue()));
		}
		o.set("selectedFacetFieldsValues", State.JSON.valueToTree(filters));
		return o;
	}

	static boolean matches(JsonNode e, String text) {
		if (text.isEmpty()) return true;
		StringBuilder hay = new StringBuilder();
		for (String k : new String[] {"title", "originalTitle", "shortDescription", "cast", "directors"}) {
			JsonNode n = e.get(k);
			if (n != null) hay.append(n.isArray() ? n.toString() : n.asText()).append(' ');
		}
		String h = hay.toString().toLowerCase(Locale.ROOT);
		for (String w : text.split("\\s+")) {
			if (!h.contains(w)) return false;
		}
		return true;
	}

	static boolean passes(State s, JsonNode e, Map<String, Set<String>> filters) {
		for (Map.Entry<String, Set<String>> f : filters.entrySet()) {
			boolean any = false;
			for (String v : f.getValue()) {
				if (v.startsWith("[") && v.endsWith("]")) {
					String[] b = v.substring(1, v.length() - 1).split(" TO ");
					JsonNode n = e.get(f.getKey());
					any |= n != null && n.isNumber() && (b[0].equals("*") || n.asDouble() >= Double.parseDouble(b[0]))
							&& (b[1].equals("*") || n.asDouble() <= Double.parseDouble(b[1]));
				} else {
					for (String x : values(s, e, f.getKey())) any |= x.equalsIgnoreCase(v);
				}
			}
			if (!any) return false;
		}
		return true;
	}

	/** An entity's values of one facet. */
	static List<String> values(State s, JsonNode e, String facet) {
		List<String> l = new ArrayList<>();
		switch (facet) {
			case "genre":
				for (JsonNode g : e.path("genres")) {
					Integer id = s.genreIds.get(g.asText());
					if (id != null) l.add(id.toString());
				}
				break;
			case "channel":
				if (e.has("channelKey")) l.add(e.get("channelKey").asText());
				break;
			case "contentProvider":
				if (e.has("contentProviderCode")) l.add(e.get("contentProviderCode").asText());
				break;
			case "programAge":
				if (!"VOD".equals(e.get("type").asText())) {
					long d = e.get("startTimestamp").asLong() - System.currentTimeMillis();
					long days = (Math.abs(d) + 86399999L) / 86400000L;
					l.add((d < 0 ? "PREV_" : "NEXT_") + (days <= 1 ? 1 : days <= 3 ? 3 : 7));
				}
				break;
			default:
				if (e.has(facet)) l.add(e.get(facet).asText());
		}
		return l;
	}
}
