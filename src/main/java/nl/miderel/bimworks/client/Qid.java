package nl.miderel.bimworks.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Qualified id for an object in an Application Model
 *
 */
public class Qid implements Comparable<Qid> {
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	private final UUID vid;
	private final int oid;

	private Qid(UUID vid, int oid) {
		super();
		this.vid = vid;
		this.oid = oid;
	}

	public UUID getVersionId() {
		return vid;
	}

	public int getOid() {
		return oid;
	}

	@Override
	/**
	 * String version of the Qualified ID
	 */
	public String toString() {
		return vid + "-" + oid;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes the same two fields that equals compares, so equal Qids hash alike.
		result = prime * result + oid;
		result = prime * result + ((vid == null) ? 0 : vid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Qid other = (Qid) obj;
		if (oid != other.oid) {
			return false;
		}
		if (vid == null) {
			if (other.vid != null) {
				return false;
			}
		} else if (!vid.equals(other.vid)) {
			return false;
		}
		return true;
	}

	@Override
	public int compareTo(Qid o) {
		// Orders by version id first, then by oid within the same version.
		int compare = vid.compareTo(o.vid);
		
		
		if( compare == 0 )
		{
			return Integer.compare(oid, o.oid);
		}
		else
		{
			return compare;
		}
	}

	/**
	 * Reconstructs a Qid from its String version
	 * 
	 * @param qidString
	 * @return a representation
	 */
	public static Qid of(String qidString) {
		// A UUID has hyphens of its own, so only the last hyphen separates vid from oid. For
		// example, "xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx-42" gives oid 42. This reverses toString.
		return new Qid(UUID.fromString(qidString.substring(0, qidString.lastIndexOf("-"))),
				Integer.parseInt(qidString.substring(qidString.lastIndexOf("-") + 1)));
	}

	public static Qid of(UUID vid, int oid) {
		return new Qid( vid, oid);
	}

	/**
	 * Serializes this Qid to a JSON object with "vid" and "oid" fields
	 */
	public JsonNode toJson() {
		final ObjectNode objectNode = OBJECT_MAPPER.createObjectNode();
		objectNode.put("vid", vid.toString());
		objectNode.put("oid", oid);
		return objectNode;
	}

	/**
	 * Returns all qids for an set of given objects from the model with the given
	 * vid.
	 * 
	 * @param versionId
	 * @param oids
	 */
	public static Collection<Qid> of(UUID versionId, Set<Integer> oids) {
		
		// One Qid per oid, in the set's iteration order; an empty set gives an empty list.
		Collection<Qid> ret = new ArrayList<Qid>();
		
		for( int oid : oids ) {
			ret.add( of(versionId, oid));
		}
		
		return ret;
	}

}
