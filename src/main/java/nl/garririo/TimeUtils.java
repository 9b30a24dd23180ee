/*
 * Produces the current UTC wall-clock time as an ISO-8601 date-time string without any offset
 * suffix.
 */
package nl.garririo;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public class TimeUtils {
  public static String nowUtc() {
    return LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.
                                                    ISO_DATE_TIME);
  }
}
