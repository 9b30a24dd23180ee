/*
 * Part of the stand-in for the BimWorks server (see StandInServer): not the real server.
 */
package nl.miderel.bimworks.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.garririo.backplanepublic.common.ExecuteException;
import nl.garririo.backplanepublic.common.Response;
import nl.garririo.backplanepublic.common.StreamNotFoundException;
import nl.garririo.backplane.appbase.library.DefaultErrorCode;
import nl.miderel.bimworks.actions.BimWorksErrorCode;
import nl.miderel.bimworks.client.BimQuery;
import nl.miderel.bimworks.client.BimQueryValidationException;
import nl.miderel.bimworks.client.UnsupportedBimQueryVersion;

/**
 * TableExport over the models' uploaded IFC (STEP) text and the query tokens that run it later;
 * also the reading of that text, which the model checks share.
 */
class QueryTasks {

	private static final Pattern ENTITY = Pattern.compile("#(\\d+)\\s*=\\s*(\\w+)\\s*\\((.*)\\)\\s*", Pattern.DOTALL);

	/** One entity instance of a STEP file: #oid=TYPE(args). */
	static class Entity {
		final Tree.Version version;
		final int oid;
		final String type;
		final List<String> args;

		Entity(Tree.Version version, int oid, String type, List<String> args) {
			this.version = version;
			this.oid = oid;
			this.type = type;
			this.args = args;
		}

		String qid() {
			return version.uuid + "-" + oid;
		}

		/** An object (an IfcRoot) starts with its GlobalId, a quoted 22-character string. */
		boolean isObject() {
			return !args.isEmpty() && args.get(0).length() == 24 && args.get(0).startsWith("'");
		}

		String guid() {
			return text(0);
		}

		String name() {
			return text(2);
		}

		/** A string argument without its quotes; null for $ or a missing one. */
		private String text(int index) {
			String arg = index < args.size() ? args.get(index) : "$";
			return arg.startsWith("'") ? arg.substring(1, arg.length() - 1).replace("''", "'") : null;
		}
	}

	private final StandInServer server;

	QueryTasks(StandInServer server) {
		this.server = server;
	}

	void register() {
		server.tasks.put("TableExport", this::tableExport);
		server.tasks.put("GenerateQueryToken", c -> {
			ObjectNode input = c.input().deepCopy();
			input.remove("expires_seconds");
			c.signedTask("TableExport", input);
		});
	}

	/** One row per object of the models that the query selects, with its qid and the paths asked. */
	private void tableExport(Call c) throws Exception {
		ObjectNode input = c.input();
		if (input.has("token")) {
			input = c.grant("TableExport").claims.with("input");
		} else {
			c.user();
		}
		ObjectNode query = query(input.get("query"));
		ArrayNode rows = Response.createArray();
		for (JsonNode model : input.path("models")) {
			for (Entity entity : entities(server, version(server.tree, model.asText()))) {
				if (matches(query, entity)) {
					ObjectNode row = rows.addObject().put("qid", entity.qid());
					for (JsonNode path : input.path("paths")) {
						row.put(path.asText(), value(query, entity, path.asText()));
					}
				}
			}
		}
		c.response.setOutput(rows);
	}

	private static String value(ObjectNode query, Entity entity, String path) {
		switch (path) {
		case "type":
			return typeName(query, entity);
		case "name":
			return entity.name();
		case "guid":
			return entity.guid();
		default:
			return null;
		}
	}

	/** The query read with BimQuery.of and written back normalized; types and qids only. */
	static ObjectNode query(JsonNode json) throws ExecuteException {
		ObjectNode query;
		try {
			query = BimQuery.of(json).toJson();
		} catch (UnsupportedBimQueryVersion e) {
			throw new ExecuteException(BimWorksErrorCode.UNSUPPORTED_QUERY_VERSION, e);
		} catch (BimQueryValidationException | RuntimeException e) {
			throw new ExecuteException(BimWorksErrorCode.INVALID_BIM_QUERY, e);
		}
		for (Iterator<String> fields = query.fieldNames(); fields.hasNext();) {
			if (!List.of("version", "types", "qids").contains(fields.next())) {
				throw new ExecuteException(BimWorksErrorCode.INVALID_BIM_QUERY);
			}
		}
		return query;
	}

	/** Objects of one of the query's types (any case) and among its qids, where it names them. */
	static boolean matches(ObjectNode query, Entity entity) {
		boolean qid = !query.has("qids");
		for (JsonNode node : query.path("qids")) {
			qid |= node.asText().equals(entity.qid());
		}
		return entity.isObject() && qid && (!query.has("types") || typeName(query, entity) != null);
	}

	/** The type as the query spells it; the STEP name when the query names no types; else null. */
	static String typeName(ObjectNode query, Entity entity) {
		if (!query.has("types")) {
			return entity.type;
		}
		for (JsonNode type : query.path("types")) {
			if (type.asText().equalsIgnoreCase(entity.type)) {
				return type.asText();
			}
		}
		return null;
	}

	/** A version by its uuid, or a model node's latest version. */
	static Tree.Version version(Tree tree, String uuid) throws ExecuteException {
		UUID id = UUID.fromString(uuid);
		try {
			return tree.version(id);
		} catch (ExecuteException e) {
			Tree.Version latest = tree.node(id).latest();
			if (latest == null) {
				throw new ExecuteException(BimWorksErrorCode.MODEL_NOT_FOUND);
			}
			return latest;
		}
	}

	/** The entities of a version's STEP text, in file order. */
	static List<Entity> entities(StandInServer server, Tree.Version version) throws Exception {
		String text;
		try {
			text = server.streamManager.getSource(version.streamKey).asCharSource(StandardCharsets.UTF_8).read();
		} catch (StreamNotFoundException e) {
			throw new ExecuteException(DefaultErrorCode.STREAM_NOT_FOUND, e);
		}
		List<Entity> entities = new ArrayList<>();
		for (String statement : split(text, ';')) {
			Matcher matcher = ENTITY.matcher(statement.trim());
			if (matcher.matches()) {
				entities.add(new Entity(version, Integer.parseInt(matcher.group(1)), matcher.group(2).toUpperCase(), split(matcher.group(3), ',')));
			}
		}
		return entities;
	}

	/** Splits at the separator where it stands outside quotes and parentheses; parts are trimmed. */
	private static List<String> split(String text, char separator) {
		List<String> parts = new ArrayList<>();
		int depth = 0;
		int start = 0;
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch == '\'') {
				quoted = !quoted;
			} else if (!quoted && (ch == '(' || ch == ')')) {
				depth += ch == '(' ? 1 : -1;
			} else if (!quoted && depth == 0 && ch == separator) {
				parts.add(text.substring(start, i).trim());
				start = i + 1;
			}
		}
		parts.add(text.substring(start).trim());
		return parts;
	}
}
