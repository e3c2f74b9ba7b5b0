/*
 * Reads and writes sub-entities whose version is tied to the version of their parent entity. A
 * read gets parent and sub-entity versions keyed by sub-entity id, rejects any sub-entity newer
 * than its parent, and then serves current cached copies and loads the rest. A write locks the
 * parents through the parent DAO, stamps each parent's sub-entities with that parent's version
 * plus one, upserts them, and moves the parent to the same version.
 */
package digital.nedra.commons.starter.dao.dao;

import com.google.common.collect.Iterables;

import digital.nedra.commons.starter.dao.domain.Content;
import digital.nedra.commons.starter.dao.domain.Entity;
import digital.nedra.commons.starter.dao.domain.HasId;
import digital.nedra.commons.starter.dao.domain.HasParent;
import digital.nedra.commons.starter.dao.domain.Pair;
import digital.nedra.commons.starter.dao.exception.ConcurrentModificationException;
import digital.nedra.commons.starter.dao.repository.SubEntityRepository;
import digital.nedra.commons.starter.dao.util.CheckUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.cache.Cache;
import org.springframework.util.Assert;

public class SubEntityDaoImpl<C extends Content, T extends Entity<C> & HasParent<String>, CE extends Content, TE extends Entity<CE>>
		extends AbstractCacheableEntityDao<C, T>
		implements SubEntityDao<C, T> {

	private final SubEntityRepository<C, T> subEntityRepository;
	/**
	 * Provides the row locks, the locked parent loads and the parent version writes.
	 */
	private final EntityDao<CE, TE> parentDao;

	public SubEntityDaoImpl(SubEntityRepository<C, T> subEntityRepository, Cache cache, EntityDao<CE, TE> parentDao) {
		super(cache);
		this.parentDao = parentDao;
		this.subEntityRepository = subEntityRepository;
	}

	@Override
	public T getById(String subEntityId) {
		return Iterables.getOnlyElement(getByIds(List.of(subEntityId)));
	}

	@Override
	public List<T> getByIds(List<String> subEntitiesIds) {
		if (subEntitiesIds.isEmpty()) {
			return List.of();
		}
		// Parent versions are keyed by sub-entity id, not by parent id, and the key check below
		// depends on that.
		var actualEntityVersions =
				Pair.toMap(subEntityRepository.getEntityVersions(subEntitiesIds));
		var actualSubEntityVersions =
				Pair.toMap(subEntityRepository.getSubEntityVersions(subEntitiesIds));
		CheckUtils.checkUndiscoveredEntities(subEntitiesIds, actualSubEntityVersions);

		// Set.copyOf drops repeated ids, so duplicates in the request still pass this check.
		boolean isKeysSame = actualEntityVersions.keySet().equals(actualSubEntityVersions.keySet()) &&
				actualEntityVersions.keySet().equals(Set.copyOf(subEntitiesIds));
		Assert.isTrue(isKeysSame, "something went wrong while versions resolved by ids");

		// Runs before the cache lookup, so a sub-entity newer than its parent is never returned.
		checkConcurrentModification(actualEntityVersions, actualSubEntityVersions);

		var idsForFetch = new HashMap<String, Long>();
		var result = getFromCache(subEntitiesIds, actualSubEntityVersions, idsForFetch);
		var fetchedSubEntities = getSubEntitiesFromDb(idsForFetch);
		result.addAll(fetchedSubEntities);
		result.sort(Comparator.comparingInt(o -> subEntitiesIds.indexOf(o.getId())));

		return result;
	}

	@Override
	public T save(T subEntityForSave) {
		return modify(subEntityForSave, null);
	}

	@Override
	public List<T> save(List<T> subEntitiesForSave) {
		return modify(subEntitiesForSave, null);
	}

	@Override
	public T modify(T subEntity, ModifyFunction<T, T> modifyFunction) {
		return Iterables.getOnlyElement(modify(List.of(subEntity), modifyFunction));
	}

	@Override
	public T modify(String idSubEntityForUpdate, ModifyFunction<T, T> modifyFunction) {
		// Locks the parent before the read used, so the function gets no copy older than the lock.
		parentDao.getByIdsForUpdate(List.of(getById(idSubEntityForUpdate).getParentId()));
		// Reads again after the parent lock; the first getById only found the parent id.
		var subEntity = getById(idSubEntityForUpdate);
		return Iterables.getOnlyElement(modify(List.of(subEntity), modifyFunction));
	}

	@Override
	public List<T> modify(List<T> subEntities, ModifyFunction<T, T> modifyFunction) {
		// groupingBy throws on a null parent id, so every sub-entity must carry one.
		Map<String, List<T>> parentIdSubEntityMap = subEntities.stream()
				.collect(Collectors.groupingBy(HasParent::getParentId,
						Collectors.mapping(Function.identity(), Collectors.toList())));

		// Locked parent versions go to getEntitiesFromDb, which loads and caches the parents at
		// those versions; a null lock result is treated as no parents.
		List<TE> parentEntities =
				Optional.ofNullable(parentDao.getByIdsForUpdate(new ArrayList<>(parentIdSubEntityMap.keySet())))
						.map(lockedVersions -> lockedVersions.stream().collect(Collectors.toMap(Pair::getLeftValue, Pair::getRightValue)))
						.map(parentDao::getEntitiesFromDb)
						.orElseGet(List::of);

		CheckUtils.checkUndiscoveredParentEntities(parentIdSubEntityMap, parentEntities);

		LinkedList<T> results = new LinkedList<>();
		for (var parentEntity : parentEntities) {
			Long entityVersion = parentEntity.getVersion();
			List<T> subEntitiesByParentId = parentIdSubEntityMap.get(parentEntity.getId());
			// Example: with a parent at version 4, each of its sub-entities is written at 5 and
			// the parent is set to 5, which keeps the parent version at or above every sub-entity
			// version, as the read check requires.
			Long subEntityNewVersion = entityVersion + 1;

			var modifiedSubEntities = new ArrayList<T>();
			for (var subEntity : subEntitiesByParentId) {
				if (modifyFunction != null) {
					// Runs before the version stamp, so any version the function sets is
					// overwritten.
					subEntity = modifyFunction.modify(subEntity);
				}
				subEntity = subEntity.withVersion(subEntityNewVersion);
				var key = subEntity.getId() + "+" + subEntityNewVersion;
				updateCacheItem(key, subEntity);
				modifiedSubEntities.add(subEntity);
			}
			subEntityRepository.upsert(modifiedSubEntities);
			// With EntityDaoImpl as the parent DAO, the cached parent keeps its old version, but
			// its reads compare against the stored version and reload the parent.
			parentDao.setVersionEntity(parentEntity.getId(), subEntityNewVersion);
			results.addAll(modifiedSubEntities);
		}

		var ids = subEntities.stream()
				.map(HasId::getId)
				.toList();
		// Results are built parent by parent, so the input order is restored at the end.
		results.sort(Comparator.comparingInt(o -> ids.indexOf(o.getId())));
		return results;
	}

	/**
	 * Throws when any sub-entity's version is above its parent's, a state that modify avoids by
	 * writing both with the same value.
	 */
	private void checkConcurrentModification(Map<String, Long> actualEntityVersions,
	                                         Map<String, Long> actualSubEntityVersions) {
		var isConcurrentModification = actualSubEntityVersions.keySet().stream()
				.anyMatch(id -> actualEntityVersions.get(id) < actualSubEntityVersions.get(id));
		if (isConcurrentModification) {
			throw new ConcurrentModificationException();
		}
	}

	private List<T> getSubEntitiesFromDb(Map<String, Long> idsForFetch) {
		if (idsForFetch.isEmpty()) {
			return List.of();
		}
		var ids = Pair.toListOfPair(idsForFetch);
		List<T> subEntities = subEntityRepository.getSubEntities(ids);
		// A count mismatch fails with IllegalArgumentException, which the retry policy treats as
		// retryable.
		Assert.isTrue(ids.size() == subEntities.size(), "Concurrent modification situation detected");

		subEntities.forEach(this::updateCacheItem);

		return subEntities;
	}
}
