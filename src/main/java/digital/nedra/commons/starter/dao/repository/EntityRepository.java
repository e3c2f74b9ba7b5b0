package digital.nedra.commons.starter.dao.repository;

import digital.nedra.commons.starter.dao.domain.Content;
import digital.nedra.commons.starter.dao.domain.Entity;
import digital.nedra.commons.starter.dao.domain.Pair;

import java.util.List;

public interface EntityRepository<S extends Content, T extends Entity<S>> {

  /**
   * Returns pairs of entity id and current version for the given ids.
   */
  List<Pair<String, Long>> findVersions(List<String> ids);

  List<T> findEntities(List<Pair<String, Long>> idVersions);

  /**
   * Returns id and version pairs for the given ids, locking their rows for the rest of the
   * transaction.
   */
  List<Pair<String, Long>> getByIdsForUpdate(List<String> ids);

  Long getVersion(String id);

  void setVersionEntity(String id, Long version);

  void upsert(List<T> entities);
}
