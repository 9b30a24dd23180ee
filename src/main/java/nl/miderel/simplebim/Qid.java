/*
 * Represents an identifier that pairs a version UUID with an integer object id, written as text in
 * the form uuid-oid. The string constructor and of(String) parse that text the same way, and
 * toString produces it, so a non-null version round-trips. Equality, hashing and ordering all use
 * both fields, ordering by UUID before oid.
 */
package nl.miderel.simplebim;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** <p>Identifier made of a version {@link UUID} and an object id, written as "uuid-oid".</p>
 */
public class Qid implements Comparable<Qid> {
    /**
     * Jackson reads and writes this field under the name versionUuid, matching the getter.
     */
    @JsonProperty("versionUuid")
    private UUID vid;
    private int oid;

    public Qid () {}

    public Qid (String sqid) {
        // The split uses the last hyphen because a UUID's text itself contains hyphens; for
        // <uuid>-42 the oid is 42, and text with no hyphen makes substring throw.
        vid = UUID.fromString(sqid.substring(0, sqid.lastIndexOf("-")));
        oid = Integer.parseInt(sqid.substring(sqid.lastIndexOf("-") + 1));
    }

    private Qid (UUID aVid, int aOid) {
        vid = aVid;
        oid = aOid;
    }

    public UUID getVersionUuid () {
        return vid;
    }

    public int getOid () {
        return oid;
    }

    @Override
    public String toString () {
        return vid + "-" + oid;
    }

    @Override
    public int hashCode () {
        final int prime = 31;
        int result = 1;
        result = prime * result + oid;
        // A null vid contributes 0, so an instance from the no-arg constructor can still be
        // hashed.
        result = prime * result + (vid == null ? 0 : vid.hashCode());
        return result;
    }

    @Override
    public boolean equals (Object obj) {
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
    public int compareTo (Qid o) {
        // Requires both version UUIDs to be non-null; a tie on the UUID falls back to numeric oid
        // order.
        int result = (vid.compareTo(o.vid));
        if (result == 0)
            return Integer.compare(oid, o.oid);
        return result;
    }

    public static Qid of (String sqid) {
        return new Qid(UUID.fromString(sqid.substring(0, sqid.lastIndexOf("-"))),
                       Integer.parseInt(sqid.substring(sqid.lastIndexOf("-") + 1)));
    }

    public static Qid of (UUID vid, int oid) {
        return new Qid(vid, oid);
    }

    /**
     * Creates one Qid per element in the set's iteration order; an empty set yields an empty list.
     */
    public static Collection<Qid> of (UUID aVersionUuid, Set<Integer> oids) {
        List<Qid> result = new ArrayList<Qid>();
        for (Integer oid : oids) {
            result.add(Qid.of(aVersionUuid, oid));
        }
        return result;
    }
}
