package digital.nedra.commons.starter.dao.repository;

import digital.nedra.commons.starter.dao.domain.Content;
import digital.nedra.commons.starter.dao.domain.Entity;
import digital.nedra.commons.starter.dao.domain.Pair;

import java.util.List;

/**
 * Repository for child entities, looked up by the ids of their parents.
 */
public interface SubEntityRepository<S extends Content, T extends Entity<S>> {

  List<Pair<String, Long>> getEntityVersions(List<String> parentIds);

  List<Pair<String, Long>> getSubEntityVersions(List<String> parentIds);

  List<T> getSubEntities(List<Pair<String, Long>> parentIdSubIdVersions);

  void upsert(List<T> entities);
}
