/*
 * Adds a parent identifier of the same type as the object's own id.
 */
package digital.nedra.commons.starter.dao.domain;

public interface HasParent<T> extends HasId<T> {

  T getParentId();
}
