/*
 * Compares requested ids with the ids actually found and throws an exception naming each unmatched
 * id, checking parent ids against loaded parents and plain ids against a version map.
 */
package digital.nedra.commons.starter.dao.util;

import digital.nedra.commons.starter.dao.domain.Entity;
import digital.nedra.commons.starter.dao.domain.HasParent;
import digital.nedra.commons.starter.dao.exception.UnknownIdException;
import digital.nedra.commons.starter.dao.exception.UnknownParentIdException;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import lombok.experimental.UtilityClass;

@UtilityClass
public class CheckUtils {

  public <T extends Entity<?> & HasParent<String>, T2 extends Entity<?>>
  void checkUndiscoveredParentEntities(Map<String, List<T>> parentIdSubEntityMap,
                                       List<T2> parentEntities) {

    List<String> resolvedParentsId = parentEntities
        .stream()
        .map(Entity::getId)
        .toList();

    // The keys are copied so that removing found ids leaves the caller's map untouched; for
    // example, keys {p1, p2} with only p1 found leave {p2}, which is thrown.
    HashSet<String> copiedParentsId = new HashSet<>(parentIdSubEntityMap.keySet());

    resolvedParentsId.forEach(copiedParentsId::remove);

    if (!copiedParentsId.isEmpty()) {
      throw new UnknownParentIdException(copiedParentsId);
    }
  }

  public void checkUndiscoveredEntities(List<String> idsToResolve, Map<String, Long> actualEntityVersions) {

    // Duplicates in idsToResolve collapse and extra found ids are ignored, so only missing ids are
    // reported.
    HashSet<String> copiedIdsToResolve = new HashSet<>(idsToResolve);
    copiedIdsToResolve.removeAll(actualEntityVersions.keySet());

    if (!copiedIdsToResolve.isEmpty()) {
      throw new UnknownIdException(copiedIdsToResolve);
    }
  }
}
