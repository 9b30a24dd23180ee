package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The update types, each with its subtype filter, that a task wants sent to it. An empty filter
 * means every subtype of that type. JSON: {"PROGRESS":[],"LOG":["INFO"],...}.
 */
public class Registration {

	private final Map<ResponseType, Set<String>> types = new EnumMap<>(ResponseType.class);

	public Registration() {
	}

	public Registration(ObjectNode json) {
		for (Iterator<Map.Entry<String, JsonNode>> i = json.fields(); i.hasNext();) {
			Map.Entry<String, JsonNode> entry = i.next();
			Set<String> subTypes = new HashSet<>();
			for (JsonNode subType : entry.getValue()) {
				subTypes.add(subType.asText());
			}
			add(ResponseType.valueOf(entry.getKey()), subTypes);
		}
	}

	/**
	 * Merges into what is registered for the type. Once either filter is empty ("all"), it stays
	 * empty.
	 */
	public void add(ResponseType type, Set<String> subTypes) {
		Set<String> current = types.get(type);
		if (current == null) {
			types.put(type, new HashSet<>(subTypes));
		} else if (subTypes.isEmpty()) {
			current.clear();
		} else if (!current.isEmpty()) {
			current.addAll(subTypes);
		}
	}

	/**
	 * Null when the type is not registered.
	 */
	public Set<String> get(ResponseType type) {
		return types.get(type);
	}

	public ObjectNode toJson() {
		ObjectNode node = Response.createObject();
		for (Map.Entry<ResponseType, Set<String>> entry : types.entrySet()) {
			ArrayNode subTypes = node.putArray(entry.getKey().name());
			for (String subType : entry.getValue()) {
				subTypes.add(subType);
			}
		}
		return node;
	}
}
