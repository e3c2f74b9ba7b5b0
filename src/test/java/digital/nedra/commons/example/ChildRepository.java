/*
 * Serves the child table to the starter's sub-entity DAO over named-parameter JDBC. A child has
 * two versions here: the entity version, read from its joined parent row, and its own stored
 * version. Rows are then fetched by exact (id, version) pair, and writes are one batch merge keyed
 * on id, with query shapes shared through Rows.
 */
package digital.nedra.commons.example;

import digital.nedra.commons.starter.dao.domain.Pair;
import digital.nedra.commons.starter.dao.repository.SubEntityRepository;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class ChildRepository implements SubEntityRepository<Name, Child> {

  private final NamedParameterJdbcTemplate jdbc;

  @Override
  public List<Pair<String, Long>> getEntityVersions(List<String> ids) {
    // The version reported is the parent's, not the child's. A child whose parent row is missing,
    // or an id with no child row, gives no pair at all.
    return Rows.pairs(jdbc, "SELECT c.id, p.version FROM child c JOIN parent p ON p.id = c.parent_id WHERE c.id IN (:ids)", ids);
  }

  @Override
  public List<Pair<String, Long>> getSubEntityVersions(List<String> ids) {
    // Reads the child's own stored version, unlike the join above.
    return Rows.pairs(jdbc, "SELECT id, version FROM child WHERE id IN (:ids)", ids);
  }

  @Override
  public List<Child> getSubEntities(List<Pair<String, Long>> idVersions) {
    // A row whose stored version differs from its pair is not returned, so stale pairs yield fewer
    // rows than were asked for. getLong maps a NULL version to 0.
    return jdbc.query("SELECT * FROM child WHERE (id, version) IN (:pairs)", Rows.tuples(idVersions),
        (rs, n) -> new Child(rs.getString("id"), rs.getString("parent_id"), new Name(rs.getString("name")),
            rs.getLong("version"), rs.getBoolean("deleted")));
  }

  @Override
  public void upsert(List<Child> entities) {
    // Builds one parameter set per entity, in list order. MERGE with KEY (id) inserts a new id and
    // overwrites every column of an existing one. The version written is whatever the entity
    // carries; this method never computes it.
    jdbc.batchUpdate("MERGE INTO child (id, parent_id, name, version, deleted) KEY (id) "
            + "VALUES (:id, :parentId, :name, :version, :deleted)",
        entities.stream().map(c -> new MapSqlParameterSource("id", c.getId())
            .addValue("parentId", c.getParentId())
            .addValue("name", c.getContent().name())
            .addValue("version", c.getVersion())
            .addValue("deleted", c.isDeleted())).toArray(MapSqlParameterSource[]::new));
  }
}
