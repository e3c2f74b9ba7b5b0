/*
 * Resolves the Spring cache for an entity class, named by the class's simple name, and fails with
 * IllegalArgumentException when the cache manager returns no such cache.
 */
package digital.nedra.commons.starter.dao.config.cache;

import lombok.RequiredArgsConstructor;
import lombok.val;

import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
@RequiredArgsConstructor
public class EntityCacheFactory {
	private final CacheManager cacheManager;

	public <T> Cache getOrCreateCache(Class<T> entityClass) {
		// Simple names carry no package, so two classes with the same simple name share one cache.
		val cacheName = entityClass.getSimpleName();
		var cache = cacheManager.getCache(cacheName);
		Assert.notNull(cache,
				"failed to get cache %s, could not get the cache, it is possible that dynamic cache creation is disabled or the cache was not created manually".formatted(cacheName));

		return cache;
	}
}
