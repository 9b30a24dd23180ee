/*
 * Defines the application's error codes as enum constants, each bound to a fixed integer, and maps
 * those integers back to constants. The integer is what getCode exposes through the ErrorCode
 * interface, and the message is the constant's name. fromCode reverses getCode using a lookup
 * table filled once when the enum class initializes.
 */
package nl.miderel.bimworks.actions;

import java.util.HashMap;
import java.util.Map;

import nl.garririo.backplanepublic.common.ErrorCode;

public enum BimWorksErrorCode implements ErrorCode {
  INSUFFICIENT_RESOURCES(1),
  NO_ACCOUNT_ID(2),
  ACCOUNT_NOT_FOUND(3),
  SLOT_NOT_FOUND(4),
  SLOT_NOT_AVAILABLE(5),
  SLOT_EXTENSION_NOT_FOUND(6),
  ALREADY_PAID(7),
  TOKEN_NOT_FOUND(8),
  NO_STREAM(9),
  INVALID_CERTIFICATE_FILE(10),
  TRANSACTION_NOT_FOUND(11),
  CREDIT_BUY_NOT_FOUND(12),
  BIMSERVER_ERROR_CODE(13),
  PARENT_NODE_NOT_FOUND(14),
  MISSING_EXPECTED_PARENT_NODE(15),
  DATABASE_ERROR(16),
  JSON_PARSE_ERROR(17),
  IO_EXCEPTION(18),
  DATAMANGER_NODE_ALREADY_EXISTS(19),
  NO_PROJECT(20),

  CANNOT_CONNECT_TO_BIMSERVER(21),
  PROTOCOL_EXCEPTION(22), 
  SEARCH_ERROR(23),
  PREVIOUS_VERSION_THE_SAME(24),

  DIFFERENT_FILENAME(25), 
  
  NO_HASH_IN_REQUEST(26),
  UNKNOWN_IFC_SCHEMA(27), 
  INTERNAL_ERROR(28),
  UNSUPPORTED_SCHEMA_EXCEPTION(29),

  INVALID_HMAC_FOR_QUERY(30),
  MODEL_IDENTIFIER_VALIDATION_EXCEPTION(31), 
  
  UNKNOWN_NODE_TYPE(32),
  INVALID_API_TOKEN(33),
  NO_ORGANIZATION(34),
  NO_RIGHTS_ON_ORGANIZATION(35),
  NO_RIGHTS(36),
 
  TOKEN_EXPIRED(37),
  INVALID_AUTHORIZATION(38),
  INVITE_NOT_FOUND(39),
  INVITE_EXPIRED(40),
  /**
   * Codes need not follow declaration order: this one is 63 while its neighbours are 40 and 41, so
   * a new constant must take an unused number rather than the next in line.
   */
  INVITE_ALREADY_ACCEPTED(63),

  NODE_NOT_FOUND(41),
  NO_DEMO_NODE(42), 
  
  EXPECTED_EXACTLY_ONE_MODEL(43),
  NO_ROOT_NODE_UUID(44),
  MODEL_NOT_FOUND(45),
  INVALID_MODEL_IDENTIFIER(46),
  UNSUPPORTED_QUERY_VERSION(47),
  INVALID_BIM_QUERY(48),
  MODEL_FILE_NOT_FOUND(49),
  
  NODE_VERSION_NOT_FOUND(50),
  CANNOT_UNDELETE_NAME_CONFLICT(51),
  NO_3D_RENDERER(52),
  ONLY_WORKS_WITH_ONE_MODEL(53),
  NO_GEOMETRY(54),
  NO_GEO_REFERENCE(55),
  NOT_A_FOLDER_NODE(56),
  ZERO_MODELS_NOT_ALLOWED(57), 
  DEPRECATED(58), 
  
  CANNOT_EXPORT_BCF_FOR_THIS_CHECK(59), 
  NO_ELASTIC_SEARCH_CONFIGURED(60),
  INVALID_QID(61),
  VALIDATION_EXCEPTION(62),
  ;
  
  private int code;

  private BimWorksErrorCode(int code) {
    this.code = code;
  }

  @Override
  public int getCode() {
    return code;
  }

  @Override
  public String getMessage() {
    // The message is the constant's name, so renaming a constant changes the text callers see, for
    // example TOKEN_EXPIRED.
    return name();
  }
  
  /**
   * Filled by the static block below, which runs after all constants exist. If two constants
   * shared a code, only the later-declared one would be reachable through fromCode.
   */
  private static final Map<Integer, BimWorksErrorCode> MAP = new HashMap<>();
  
  static {
    for (BimWorksErrorCode errorCode : BimWorksErrorCode.values()) {
      MAP.put(errorCode.getCode(), errorCode);
    }
  }
  
  public static BimWorksErrorCode fromCode(int code) {
    // Returns null for any code with no constant, for example 0 or 64.
    return MAP.get(code);
  }
}
