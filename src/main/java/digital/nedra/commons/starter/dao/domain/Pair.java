/*
 * Holds two mutable values with Lombok accessors, equality and a constructor, and converts lists
 * of pairs to maps and back.
 */
package digital.nedra.commons.starter.dao.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class Pair<L, R> {

  private L leftValue;
  private R rightValue;

  public static <L, R> Map<L, R> toMap(List<Pair<L, R>> list) {
    if (list == null) {
      return Collections.emptyMap();
    }
    // Duplicate left values make toMap throw IllegalStateException, and null right values throw
    // NullPointerException.
    return list
      .parallelStream()
      .collect(Collectors.toMap(Pair::getLeftValue, Pair::getRightValue));
  }

  public static <L, R> List<Pair<L, R>> toListOfPair(Map<L, R> map) {
    if (map == null) {
      return Collections.emptyList();
    }
    // A null map gives an unmodifiable empty list; otherwise the result is a fresh modifiable
    // list.
    ArrayList<Pair<L, R>> list = new ArrayList<>();
    map.forEach((key, value) -> list.add(new Pair<>(key, value)));
    return list;
  }
}
