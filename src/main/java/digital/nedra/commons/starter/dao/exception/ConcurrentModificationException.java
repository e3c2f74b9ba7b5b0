/*
 * Unchecked error with a fixed message reporting a detected concurrent modification.
 */
package digital.nedra.commons.starter.dao.exception;

public class ConcurrentModificationException extends RuntimeException {

  public ConcurrentModificationException() {
    super("Concurrent modification detected");
  }
}
