package digital.nedra.commons.example;

import digital.nedra.commons.starter.dao.domain.Pair;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Query parts that both example repositories share.
 */
final class Rows {

  private Rows() {}

  /** Runs a query with the named parameter ids that selects (id, version) rows. */
  static List<Pair<String, Long>> pairs(NamedParameterJdbcTemplate jdbc, String sql, List<String> ids) {
    // Columns are read by position: first the id, then the version.
    return jdbc.query(sql, Map.of("ids", ids), (rs, n) -> new Pair<>(rs.getString(1), rs.getLong(2)));
  }

  /** The named parameter pairs, for a clause such as (id, version) IN (:pairs). */
  static Map<String, Object> tuples(List<Pair<String, Long>> idVersions) {
    // Each pair becomes a two-element array, which the named parameter expands to one (?, ?) tuple
    // per pair.
    return Map.of("pairs", idVersions.stream()
        .map(p -> new Object[] {p.getLeftValue(), p.getRightValue()})
        .toList());
  }
}
