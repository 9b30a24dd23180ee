package nl.miderel.bimworks.api.checks;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * How a check reached its result for an object, e.g. SimpleCheckLogic's value, operator and
 * required value. The JSON names the kind in "type".
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({ @JsonSubTypes.Type(SimpleCheckLogic.class) })
public abstract class CheckLogic {
}
