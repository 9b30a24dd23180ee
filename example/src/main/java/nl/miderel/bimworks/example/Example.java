/*
 * Runs the client calls in a fixed order, and each call's result feeds the next. The folder UUID
 * is the upload target, and the uploaded model's node UUID scopes both the wall query and the
 * check run. The check set's uuid starts the run, and the run's uuid selects the BCF download.
 * Every call blocks until it returns, and the finally block closes the client whichever step
 * throws.
 */
package nl.miderel.bimworks.example;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import nl.miderel.bimworks.client.BimQuery;
import nl.miderel.bimworks.client.BimWorksClient;
import nl.miderel.bimworks.client.GetModelCheckDefinitionSetByNameInput;
import nl.miderel.bimworks.client.UploadModelResponse;
import nl.miderel.bimworks.client.UploadOption;

/**
 * Uses the client against a server: logs in, makes a folder, uploads example/model.ifc, queries
 * its walls, runs a model check set and downloads its failures as BCF, printing what comes back.
 * Arguments: [address [username password]], by default http://localhost:8080 admin secret.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// With no arguments the default address is used; a single argument changes only the
		// address.
		String address = args.length > 0 ? args[0] : "http://localhost:8080";
		BimWorksClient client = new BimWorksClient(address);
		try {
			// Credentials come from the arguments only when there are three or more; with exactly
			// two, the second is ignored and admin/secret are used.
			client.loginWithUsernamePassword(args.length > 2 ? args[1] : "admin", args.length > 2 ? args[2] : "secret");
			UUID folder = client.createNodeIfNotExists(client.getRootNodeUuid(), "example", true);
			// Path.of resolves example/model.ifc against the working directory, so the program has
			// to be started from the folder that holds example.
			UploadModelResponse model = client.uploadModel(folder, Path.of("example", "model.ifc"), UploadOption.NEW_VERSION);
			System.out.println("Uploaded model " + model.getNodeUuid() + ", version " + model.getVersionUuid());

			for (JsonNode wall : client.query(new BimQuery().addType("IfcWall"), new String[] { "type", "name", "guid" }, model.getNodeUuid())) {
				System.out.println("Wall: " + wall);
			}

			ObjectNode set = client.modelChecks.getModelCheckDefinitionSetByName(new GetModelCheckDefinitionSetByNameInput("Basic model checks"));
			// await blocks up to one minute for the run's response; set.get("uuid") uses get, not
			// path, so a set without uuid throws NullPointerException.
			JsonNode run = client.modelChecks.runChecks(UUID.fromString(set.get("uuid").asText()), Set.of(model.getNodeUuid()), null).await(1, TimeUnit.MINUTES).getOutput();
			for (JsonNode check : set.get("checks")) {
				// path yields a missing node instead of null, so a check with no entry in the run
				// prints empty text rather than failing.
				JsonNode results = run.path("results").path(check.get("uuid").asText()).path("checkResults");
				System.out.println("Check '" + check.get("name").asText() + "': " + results.path("summary").path("overallResult").asText());
				for (JsonNode result : results.path("results")) {
					System.out.println("  " + result.path("checkResult").asText() + " " + result.path("objectInfo").path("globalId").asText() + ": " + result.path("descriptionEn").asText());
				}
			}

			Path bcf = Files.createTempFile("checks", ".bcfzip");
			try (OutputStream out = Files.newOutputStream(bcf)) {
				client.modelChecks.downloadCheckResultsAsBcf(UUID.fromString(run.get("uuid").asText())).download(out);
			}
			// The output stream was closed by the try block above, so Files.size counts every byte
			// written.
			System.out.println("BCF file " + bcf + " (" + Files.size(bcf) + " bytes):");
			try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(bcf))) {
				// Only entry names are printed; the entries' contents are never read.
				for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
					System.out.println("  " + entry.getName());
				}
			}
		} finally {
			client.close();
		}
	}
}
