/*
 * Unchecked error listing missing parent ids, comma-joined into its message.
 */
package digital.nedra.commons.starter.dao.exception;

import java.util.Set;

public class UnknownParentIdException extends RuntimeException {

  private static final String FORMAT = "Unable to find parent entities with ids: %s";

  public UnknownParentIdException(Set<String> ids) {
    super(buildMsg(ids));
  }

  /**
   * Ids {p1, p2} yield a message ending "p1,p2" or "p2,p1", depending on set order.
   */
  private static String buildMsg(Set<String> ids) {
    String formattedIds = String.join(",", ids);
    return FORMAT.formatted(formattedIds);
  }
}
