/*
 * Part of the stand-in for the BimWorks server (see StandInServer): not the real server.
 */
package nl.miderel.bimworks.standin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.io.ByteSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nl.garririo.backplane.appbase.library.DefaultErrorCode;
import nl.garririo.backplanepublic.common.ExecuteException;
import nl.garririo.backplanepublic.common.Response;
import nl.garririo.backplanepublic.common.StreamMetaData;
import nl.miderel.bimworks.actions.BimWorksErrorCode;
import nl.miderel.bimworks.api.checks.CheckResult;
import nl.miderel.bimworks.api.checks.ModelCheckOutput;
import nl.miderel.bimworks.api.checks.ModelInfo;
import nl.miderel.bimworks.api.checks.ObjectCheckResult;
import nl.miderel.bimworks.api.checks.ObjectCheckResults;
import nl.miderel.bimworks.api.checks.ObjectInfo;
import nl.miderel.bimworks.api.checks.SimpleCheckLogic;
import nl.miderel.bimworks.client.ModelCheckResults;
import nl.miderel.bimworks.client.Operator;
import nl.miderel.simplebim.Qid;

/**
 * Model checks: the check sets of check-sets.json, runs of a set on models, a run's failures as a
 * BCF file, and the report of models.
 */
class CheckTasks {

	/**
	 * A check: its value on each object of the type ("name": 1 when the object has a name, else 0)
	 * or on the model ("count": how many objects of the type it has, reported on its IfcProject),
	 * compared by the operator with the required value.
	 */
	static class Check {
		public UUID uuid;
		public String name;
		public String type;
		public String value;
		public Operator operator;
		public double requiredValue;
	}

	static class CheckSet {
		public UUID uuid;
		public String name;
		public List<Check> checks;
	}

	private final StandInServer server;
	private final List<CheckSet> sets;
	private final Map<UUID, ModelCheckResults> runs = new ConcurrentHashMap<>();

	CheckTasks(StandInServer server) throws IOException {
		this.server = server;
		try (InputStream in = CheckTasks.class.getResourceAsStream("check-sets.json")) {
			sets = Response.OBJECT_MAPPER.readValue(in, new TypeReference<List<CheckSet>>() {
			});
		}
	}

	void register() {
		server.tasks.put("GetModelCheckDefinitionSetByName", c -> {
			c.user();
			String name = c.text("name");
			c.response.setOutput(Response.OBJECT_MAPPER.<JsonNode>valueToTree(sets.stream().filter(s -> s.name.equals(name)).findFirst().orElseThrow(() -> new ExecuteException(DefaultErrorCode.OBJECT_NOT_FOUND))));
		});
		server.tasks.put("RunChecks", this::runChecks);
		server.tasks.put("DownloadCheckResultsAsBcf", this::bcf);
		server.tasks.put("GetModelReport", this::report);
	}

	/** Runs each check of the set on the models' objects that "objects" (a BimQuery) selects, or on all. */
	private void runChecks(Call c) throws Exception {
		c.user();
		UUID setUuid = UUID.fromString(c.text("model_check_set"));
		CheckSet set = sets.stream().filter(s -> s.uuid.equals(setUuid)).findFirst().orElseThrow(() -> new ExecuteException(DefaultErrorCode.OBJECT_NOT_FOUND));
		JsonNode objects = c.input().get("objects");
		ObjectNode query = QueryTasks.query(objects == null || objects.isEmpty() ? null : objects);
		ModelCheckResults run = new ModelCheckResults();
		run.setUuid(UUID.randomUUID());
		for (Check check : set.checks) {
			run.put(check.uuid.toString(), new ModelCheckOutput(new ObjectCheckResults()));
		}
		for (JsonNode model : c.input().path("models")) {
			Tree.Version version = QueryTasks.version(server.tree, model.asText());
			List<QueryTasks.Entity> entities = QueryTasks.entities(server, version);
			ModelInfo info = modelInfo(version, entities);
			for (Check check : set.checks) {
				ObjectCheckResults results = (ObjectCheckResults) run.getResults().get(check.uuid.toString()).getCheckResults();
				List<QueryTasks.Entity> ofType = entities.stream().filter(e -> QueryTasks.matches(query, e) && e.type.equalsIgnoreCase(check.type)).toList();
				if (check.value.equals("count")) {
					add(results, check, info, project(entities), ofType.size());
				} else if (check.value.equals("name")) {
					for (QueryTasks.Entity entity : ofType) {
						add(results, check, info, entity, entity.name() == null || entity.name().isEmpty() ? 0 : 1);
					}
				} else {
					throw new IllegalStateException("Unknown check value " + check.value);
				}
			}
		}
		for (ModelCheckOutput output : run.getResults().values()) {
			((ObjectCheckResults) output.getCheckResults()).updateSummary(output);
		}
		runs.put(run.getUuid(), run);
		c.response.setOutput(Response.OBJECT_MAPPER.<JsonNode>valueToTree(run));
	}

	private static void add(ObjectCheckResults results, Check check, ModelInfo info, QueryTasks.Entity entity, double value) {
		ObjectCheckResult result = new ObjectCheckResult(entity == null ? null : Qid.of(entity.version.uuid, entity.oid), results.getResults().size() + 1);
		result.setUuid(UUID.randomUUID());
		result.setTitleEn(check.name);
		result.setDescriptionEn(check.value + " of " + check.type + " is " + value + ", required " + check.operator.getSymbol() + " " + check.requiredValue);
		result.setModelInfo(info);
		result.setCheckLogic(SimpleCheckLogic.create(value, check.operator, check.requiredValue));
		result.setCheckResult(check.operator.evaluate(value, check.requiredValue) ? CheckResult.SUCCESS : CheckResult.ERROR);
		if (entity != null) {
			ObjectInfo object = new ObjectInfo();
			object.setGlobalId(entity.guid());
			object.setName(entity.name());
			object.setType(entity.type);
			result.setObjectInfo(object);
		}
		results.getResults().add(result);
	}

	/** A BCF zip of the run that the token names: one topic per object that failed a check. */
	private void bcf(Call c) throws Exception {
		String user = c.user();
		ModelCheckResults run = runs.get(UUID.fromString(c.text("token")));
		if (run == null) {
			throw new ExecuteException(BimWorksErrorCode.TOKEN_NOT_FOUND);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			entry(zip, "bcf.version", "<Version VersionId=\"2.1\"><DetailedVersion>2.1</DetailedVersion></Version>");
			for (ModelCheckOutput output : run.getResults().values()) {
				for (ObjectCheckResult result : ((ObjectCheckResults) output.getCheckResults()).getResults()) {
					if (result.getCheckResult() != CheckResult.SUCCESS) {
						ObjectInfo object = result.getObjectInfo() == null ? new ObjectInfo() : result.getObjectInfo();
						entry(zip, result.getUuid() + "/markup.bcf", "<Markup><Header><File IfcProject=\"" + xml(result.getModelInfo().getIfcProjectGuid())
								+ "\"><Filename>" + xml(result.getModelInfo().getFilename()) + "</Filename></File></Header>"
								+ "<Topic Guid=\"" + result.getUuid() + "\" TopicType=\"Error\" TopicStatus=\"Open\"><Title>" + xml(result.getTitleEn()) + "</Title>"
								+ "<CreationDate>" + Instant.now() + "</CreationDate><CreationAuthor>" + xml(user) + "</CreationAuthor>"
								+ "<Description>" + xml(object.getType() + " " + object.getGlobalId() + (object.getName() == null ? "" : " '" + object.getName() + "'") + ": " + result.getDescriptionEn()) + "</Description></Topic></Markup>");
					}
				}
			}
		}
		String filename = "checks-" + run.getUuid() + ".bcfzip";
		c.response.addStream(server.streamManager.registerStream(ByteSource.wrap(bytes.toByteArray()), new StreamMetaData(filename, "application/zip")));
		c.response.put("filename", filename);
	}

	private static void entry(ZipOutputStream zip, String name, String xml) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
	}

	private static String xml(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Per model (as asked): its ModelInfo and how many entities of each STEP type it has. */
	private void report(Call c) throws Exception {
		c.user();
		ObjectNode output = c.response.getObjectOutput();
		for (JsonNode model : c.input().path("models")) {
			Tree.Version version = QueryTasks.version(server.tree, model.asText());
			List<QueryTasks.Entity> entities = QueryTasks.entities(server, version);
			Map<String, Integer> counts = new TreeMap<>();
			entities.forEach(e -> counts.merge(e.type, 1, Integer::sum));
			ObjectNode report = output.putObject(model.asText());
			report.set("modelInfo", Response.OBJECT_MAPPER.valueToTree(modelInfo(version, entities)));
			report.set("entityCounts", Response.OBJECT_MAPPER.valueToTree(counts));
		}
	}

	private static ModelInfo modelInfo(Tree.Version version, List<QueryTasks.Entity> entities) {
		ModelInfo info = new ModelInfo();
		info.setFilename(version.filename);
		info.setUploadDateTimeUtc(LocalDateTime.ofInstant(Instant.ofEpochMilli(version.created), ZoneOffset.UTC));
		QueryTasks.Entity project = project(entities);
		info.setIfcProjectGuid(project == null ? null : project.guid());
		return info;
	}

	private static QueryTasks.Entity project(List<QueryTasks.Entity> entities) {
		return entities.stream().filter(e -> e.type.equals("IFCPROJECT")).findFirst().orElse(null);
	}
}
