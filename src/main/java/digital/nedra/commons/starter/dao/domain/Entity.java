/*
 * Ties a string id, typed content, a version and a deleted flag together.
 */
package digital.nedra.commons.starter.dao.domain;

public interface Entity<T extends Content> extends HasId<String>, HasContent<T>, HasVersion<T> {

  boolean isDeleted();
}
