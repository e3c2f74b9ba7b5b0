/*
 * Exposes a typed content value held by an implementing object.
 */
package digital.nedra.commons.starter.dao.domain;

public interface HasContent<T> {

  T getContent();
}
