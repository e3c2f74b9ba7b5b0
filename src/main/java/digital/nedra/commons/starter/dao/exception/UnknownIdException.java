/*
 * Unchecked error listing ids that could not be found, comma-joined into its message.
 */
package digital.nedra.commons.starter.dao.exception;

import java.util.Set;

public class UnknownIdException extends RuntimeException {

  private static final String FORMAT = "Unable to find entities with ids: %s";

  public UnknownIdException(Set<String> ids) {
    super(buildMsg(ids));
  }

  /**
   * Ids appear in the set's iteration order.
   */
  private static String buildMsg(Set<String> ids) {
    String formattedIds = String.join(",", ids);
    return FORMAT.formatted(formattedIds);
  }
}
