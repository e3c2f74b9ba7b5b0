/*
 * Serves versioned entities by combining a version query, the version-checked cache and a load of
 * only the stale or missing rows. Writes stamp each entity with the stored version plus one before
 * an upsert and a cache refresh. A row load that returns fewer rows than requested fails its count
 * check with IllegalArgumentException, a RuntimeException that the retry policy accepts.
 */
package digital.nedra.commons.starter.dao.dao;

import com.google.common.collect.Iterables;

import digital.nedra.commons.starter.dao.domain.Content;
import digital.nedra.commons.starter.dao.domain.Entity;
import digital.nedra.commons.starter.dao.domain.HasId;
import digital.nedra.commons.starter.dao.domain.Pair;
import digital.nedra.commons.starter.dao.repository.EntityRepository;
import digital.nedra.commons.starter.dao.util.CheckUtils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.cache.Cache;
import org.springframework.util.Assert;

public class EntityDaoImpl<S extends Content, T extends Entity<S>> extends
		AbstractCacheableEntityDao<S, T> implements EntityDao<S, T> {
	private final EntityRepository<S, T> entityRepository;

	public EntityDaoImpl(EntityRepository<S, T> entityRepository, Cache cache) {
		super(cache);
		this.entityRepository = entityRepository;
	}

	@Override
	public T getById(String entityId) {
		// getOnlyElement throws unless exactly one entity comes back.
		return Iterables.getOnlyElement(getByIds(List.of(entityId)));
	}

	@Override
	public List<T> getByIds(List<String> ids) {
		if (ids.isEmpty()) {
			return List.of();
		}
		// Versions are read from the database first, because they decide which cached copies are
		// still current.
		var actualEntityVersions = Pair.toMap(entityRepository.findVersions(ids));

		CheckUtils.checkUndiscoveredEntities(ids, actualEntityVersions);

		var idsForFetch = new HashMap<String, Long>();
		var result = getFromCache(ids, actualEntityVersions, idsForFetch);
		// Only misses go to the table, and loaded rows are written to the cache as well.
		var fetchedEntities = getEntitiesFromDb(idsForFetch);
		result.addAll(fetchedEntities);
		// Hits and loaded rows are appended separately, so the caller's id order is restored here;
		// indexOf makes the sort quadratic in the list length.
		result.sort(Comparator.comparingInt(o -> ids.indexOf(o.getId())));
		return result;
	}

	@Override
	public Pair<String, Long> getByIdForUpdate(String entityId) {
		return Iterables.getOnlyElement(getByIdsForUpdate(List.of(entityId)));
	}

	@Override
	public List<Pair<String, Long>> getByIdsForUpdate(List<String> entitiesId) {
		return entityRepository.getByIdsForUpdate(entitiesId);
	}

	@Override
	public void setVersionEntity(String entityId, Long version) {
		entityRepository.setVersionEntity(entityId, version);
	}

	@Override
	public T save(T entityForSave) {
		// A null function skips the locking read in modify and only reads current versions.
		return modify(entityForSave, null);
	}

	@Override
	public List<T> save(List<T> entities) {
		return modify(entities, null);
	}

	@Override
	public T modify(T entity, ModifyFunction<T, T> modifyFunction) {
		return Iterables.getOnlyElement(modify(List.of(entity), modifyFunction));
	}

	@Override
	public T modify(String entityIdForUpdate, ModifyFunction<T, T> modifyFunction) {
		// Locks the row before the read, so the function gets no copy older than the lock.
		getByIdsForUpdate(List.of(entityIdForUpdate));
		var entity = getById(entityIdForUpdate);
		return Iterables.getOnlyElement(modify(List.of(entity), modifyFunction));
	}

	@Override
	public List<T> modify(List<T> entities, ModifyFunction<T, T> modifyFunction) {
		List<String> entityIds = entities.stream().map(HasId::getId).toList();
		Map<String, Long> actualEntityVersions;
		// With a function, the versions come from the locking read getByIdsForUpdate; plain saves
		// read them without a lock.
		if (modifyFunction != null) {
			actualEntityVersions =
					getByIdsForUpdate(entityIds)
							.stream()
							.collect(Collectors.toMap(Pair::getLeftValue, Pair::getRightValue));
		} else {
			actualEntityVersions = Pair.toMap(entityRepository.findVersions(entityIds));
		}

		List<T> results = entities;
		if (modifyFunction != null) {
			results = results.stream()
					.map(modifyFunction::modify)
					.toList();
		}
		results = results.stream()
				.map(entity -> {
					Long version = Optional.ofNullable(entity.getVersion())
							.orElse(0L);
					// The stored version wins. For an id with no row, the entity's own version is
					// used, or 0 when it is null. Example: a new entity with a null version gets
					// 0+1 = 1, and a stored version of 7 gives 8 whatever version the entity
					// carries.
					Long actualVersion = actualEntityVersions.getOrDefault(entity.getId(), version);
					Long newVersion = actualVersion + 1;
					return entity.<T>withVersion(newVersion);
				})
				.toList();

		entityRepository.upsert(results);

		// Cache entries are written, keyed by id, only after the upsert returns.
		results.forEach(this::updateCacheItem);

		return results;
	}

	@Override
	public List<T> getEntitiesFromDb(Map<String, Long> idsForFetch) {
		if (idsForFetch.isEmpty()) {
			return List.of();
		}
		var ids = Pair.toListOfPair(idsForFetch);
		List<T> entities = entityRepository.findEntities(ids);
		// Throws IllegalArgumentException when the number of rows returned differs from the number
		// of pairs requested.
		Assert.isTrue(ids.size() == entities.size(), "Concurrent modification situation detected");
		entities.forEach(this::updateCacheItem);
		return entities;
	}
}
