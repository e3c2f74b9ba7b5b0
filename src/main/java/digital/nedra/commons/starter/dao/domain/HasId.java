/*
 * Exposes an identifier whose type each implementation chooses.
 */
package digital.nedra.commons.starter.dao.domain;

public interface HasId<T> {

  T getId();
}
