package nl.miderel.bimworks.api.checks;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The results of one model check, held by ModelCheckOutput. The JSON names the kind in "type", so
 * a reader gets the same class back.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({ @JsonSubTypes.Type(ObjectCheckResults.class), @JsonSubTypes.Type(VoxelCheckResults.class) })
public interface CheckResults {
}
