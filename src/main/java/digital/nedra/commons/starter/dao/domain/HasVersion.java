/*
 * Reads a numeric version and returns an entity carrying a given version.
 */
package digital.nedra.commons.starter.dao.domain;

public interface HasVersion<T extends Content> {

  Long getVersion();

  <X extends Entity<T>> X withVersion(Long version);
}
