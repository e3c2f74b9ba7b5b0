/*
 * Gives the starter's entity DAO its JDBC access to the parent table. It offers version reads,
 * both plain and row-locking, a fetch by exact (id, version) pairs, a single-version read and
 * write, and a batch merge. Versions are read first and then used to select rows, so a row whose
 * version moved in between is not returned.
 */
package digital.nedra.commons.example;

import digital.nedra.commons.starter.dao.domain.Pair;
import digital.nedra.commons.starter.dao.repository.EntityRepository;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class ParentRepository implements EntityRepository<Name, Parent> {

  /**
   * getLong maps a NULL version to 0.
   */
  private static final RowMapper<Parent> MAPPER = (rs, n) -> new Parent(rs.getString("id"),
      new Name(rs.getString("name")), rs.getLong("version"), rs.getBoolean("deleted"));

  private final NamedParameterJdbcTemplate jdbc;

  @Override
  public List<Pair<String, Long>> findVersions(List<String> ids) {
    // Ids with no row are left out, and rows come in database order, not list order.
    return Rows.pairs(jdbc, "SELECT id, version FROM parent WHERE id IN (:ids)", ids);
  }

  @Override
  public List<Parent> findEntities(List<Pair<String, Long>> idVersions) {
    // Rows.tuples binds the pairs as two-element arrays for the row-value IN clause.
    return jdbc.query("SELECT * FROM parent WHERE (id, version) IN (:pairs)", Rows.tuples(idVersions), MAPPER);
  }

  @Override
  public List<Pair<String, Long>> getByIdsForUpdate(List<String> ids) {
    // FOR UPDATE keeps these row locks until the surrounding transaction ends. StarterTest's
    // writerHolding relies on this to make a second transaction wait.
    return Rows.pairs(jdbc, "SELECT id, version FROM parent WHERE id IN (:ids) FOR UPDATE", ids);
  }

  @Override
  public Long getVersion(String id) {
    // queryForObject throws when no row matches, so it never returns null for a missing id.
    return jdbc.queryForObject("SELECT version FROM parent WHERE id = :id", Map.of("id", id), Long.class);
  }

  @Override
  public void setVersionEntity(String id, Long version) {
    // An unknown id updates zero rows and raises nothing here.
    jdbc.update("UPDATE parent SET version = :version WHERE id = :id", Map.of("id", id, "version", version));
  }

  @Override
  public void upsert(List<Parent> entities) {
    // Inserts a new id and overwrites an existing one, storing the version exactly as given.
    jdbc.batchUpdate("MERGE INTO parent (id, name, version, deleted) KEY (id) VALUES (:id, :name, :version, :deleted)",
        entities.stream().map(p -> new MapSqlParameterSource("id", p.getId())
            .addValue("name", p.getContent().name())
            .addValue("version", p.getVersion())
            .addValue("deleted", p.isDeleted())).toArray(MapSqlParameterSource[]::new));
  }
}
