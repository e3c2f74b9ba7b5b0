package digital.nedra.commons.starter.dao.repository;

import digital.nedra.commons.starter.dao.domain.Content;
import digital.nedra.commons.starter.dao.domain.Entity;
import digital.nedra.commons.starter.dao.domain.Pair;

import java.util.List;

/**
 * Repository for child entities, looked up by their own ids; getEntityVersions gives the version of
 * each child's parent.
 */
public interface SubEntityRepository<S extends Content, T extends Entity<S>> {

  List<Pair<String, Long>> getEntityVersions(List<String> subEntityIds);

  List<Pair<String, Long>> getSubEntityVersions(List<String> subEntityIds);

  List<T> getSubEntities(List<Pair<String, Long>> subEntityIdVersions);

  void upsert(List<T> entities);
}
