/*
 * Base for DAOs that keep entities in one Spring cache and hand out a cached copy only while its
 * version equals the version just read from the database.
 */
package digital.nedra.commons.starter.dao.dao;

import digital.nedra.commons.starter.dao.domain.Content;
import digital.nedra.commons.starter.dao.domain.Entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import org.springframework.cache.Cache;

@RequiredArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class AbstractCacheableEntityDao<S extends Content, T extends Entity<S>> {
	private final Cache cache;

	/**
	 * Splits ids into hits, returned in the order of ids, and misses, written into missingIds as
	 * id to current version so the caller can load exactly those rows.
	 */
	@SuppressWarnings("unchecked")
	protected List<T> getFromCache(List<String> ids, Map<String, Long> actualVersions,
	                               Map<String, Long> missingIds) {
		List<T> result = new ArrayList<>();
		for (var id : ids) {
			var fromCache = Optional.ofNullable(cache.get(id))
					.map(Cache.ValueWrapper::get)
					.map(o -> (T) o)
					.orElse(null);
			// An id missing from actualVersions compares against null, so it always
			// counts as a miss.
			if (Objects.nonNull(fromCache) && fromCache.getVersion().equals(actualVersions.get(id))) {
				result.add(fromCache);
			} else {
				missingIds.put(id, actualVersions.get(id));
			}
		}
		return result;
	}

	protected void updateCacheItem(T entityForUpdate) {
		cache.put(entityForUpdate.getId(), entityForUpdate);
	}

	/**
	 * The one-argument overload keys by id, which is the key getFromCache reads; this one lets a
	 * subclass choose the key.
	 */
	protected void updateCacheItem(String key, T value) {
		cache.put(key, value);
	}
}
