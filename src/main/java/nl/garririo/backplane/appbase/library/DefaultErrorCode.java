/*
 * Enumerates numbered error codes, each exposing its number and its constant name as the message
 * through the ErrorCode contract. A static table built during class initialisation maps numbers
 * back to constants so a numeric code can be turned into its enum value.
 */
package nl.garririo.backplane.appbase.library;

import java.util.HashMap;
import java.util.Map;

import nl.garririo.backplanepublic.common.ErrorCode;

public enum DefaultErrorCode implements ErrorCode
{
  NO_METHOD(1),
  TASK_NAME_AMBIGOUS(2),
  TASK_NOT_FOUND(3),
  UNIMPLEMENTED_ERROR(4),
  REPOSITORY_NOT_FOUND(5),
  BRANCH_NOT_FOUND(6),
  UNKNOWN_ERROR(7),
  INTERRUPTED(8),
  PROJECT_NOT_FOUND(9),
  INVALID_LOGIN(10),
  MISSING_ARGUMENT(11),
  INVALID_AUTHENTICATION(12),
  REQUEST_TIMED_OUT(13),
  ZOOKEEPER_CONNECTION_LOSS(14),
  INVALID_FIELD_VALUE(15),
  NO_STREAM(16),
  ERROR_STARTING_SERVER(17),
  APP_NOT_FOUND(18),
  NO_ENDPOINT(19),
  PROBLEM_INITIATING_SSL_CERT(20),
  WRONG_HTTP_STATUS_CODE(21),
  INVALID_HOSTNAME(22),
  NO_RIGHTS(23),
  NO_WRITE_RIGHTS(24),
  NO_READ_RIGHTS(25),
  OBJECT_NOT_FOUND(26),
  SUBSYSTEM_FAILED(27),
  DATABASE_ERROR(28),
  FILE_ALREADY_EXISTS(29),
  USER_NOT_FOUND(30),
  INVALID_FILENAME(31),
  STREAM_NOT_FOUND(32),
  SERVER_NOT_FOUND(33),
  NO_DATA(34),
  CANNOT_REMOVE_OWNER(35),
  ENDPOINT_REQUIRED_FOR_AUTO_REGISTER(36),
  ERROR_DELETING_FILE_NODE(37),
  NO_SSL_CERTIFICATE(38),
  NO_ROUTE_TO_NODE(39),
  NO_NODE_PROVIDES_TASK(40),
  NO_TRANSPORT_TO_NODE(41),
  BUILDS_NOT_FOUND(42),
  BUILD_NOT_FOUND(43),
  INVALID_JSON(44),
  STREAM_CLOSED(45),
  DEPRECATED(46),
  NON_UNIQUE(47),
   ;

  private int code;
  private static final Map<Integer, DefaultErrorCode> MAP = new HashMap<Integer, DefaultErrorCode>();

  static {
    // Runs after all constants are constructed, so values() is complete; codes run from 1 to 47
    // without gaps or repeats, so the map holds 47 entries.
    for (DefaultErrorCode errorCode : DefaultErrorCode.values()) {
      MAP.put(errorCode.getCode(), errorCode);
    }
  }

  DefaultErrorCode(int code) {
    this.code = code;
  }

  @Override
  public int getCode() {
    return this.code;
  }

  @Override
  public String getMessage() {
    // The message is the constant's identifier, for example NO_DATA for code 34.
    return this.name();
  }

  public static DefaultErrorCode fromCode(int code) {
    // Returns null for a number with no constant, such as 0 or 48, because HashMap.get yields null
    // for a missing key.
    return MAP.get(code);
  }

}
