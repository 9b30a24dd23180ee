/*
 * Holds check results keyed by model check uuid string, plus an identifying UUID. The map starts
 * empty and mutable, and put replaces any earlier result stored under the same key. setResults
 * swaps in the caller's own map, which size and entrySet then read.
 */
package nl.miderel.bimworks.client;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import nl.miderel.bimworks.api.checks.ModelCheckOutput;

public class ModelCheckResults {
	
	private UUID uuid;
	private Map<String, ModelCheckOutput> results = new HashMap<String, ModelCheckOutput>();
	
	public Map<String, ModelCheckOutput> getResults() {
		return results;
	}
	public void setResults(Map<String, ModelCheckOutput> results) {
		this.results = results;
	}
	
	public void put(String modelCheckUuid, ModelCheckOutput mco) {
		results.put(modelCheckUuid, mco);
	}
	public UUID getUuid() {
		return uuid;
	}
	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public int size() {
		return results.size();
	}
	public Set<Map.Entry<String, ModelCheckOutput>> entrySet() {
		return results.entrySet();
	}
}
