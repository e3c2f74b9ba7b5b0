/*
 * Declares the transactional DAO contract for versioned entities: cached reads by id, locking
 * reads that return id and version, direct version writes, and saves or modifications that bump
 * the version.
 */
package digital.nedra.commons.starter.dao.dao;

import digital.nedra.commons.starter.dao.domain.Content;
import digital.nedra.commons.starter.dao.domain.Entity;
import digital.nedra.commons.starter.dao.domain.Pair;

import java.util.List;
import java.util.Map;

import org.springframework.retry.annotation.Retryable;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public interface EntityDao<S extends Content, T extends Entity<S>> {

	T getById(String id);

	/**
	 * Read path is retried through the retry interceptor; a version race detected while loading
	 * triggers another attempt, which leaves the caller's transaction fit to commit.
	 */
	@Retryable(interceptor = "retryInterceptor")
	@Transactional(readOnly = true, propagation = Propagation.MANDATORY, noRollbackFor = RuntimeException.class)
	List<T> getByIds(List<String> idList);

	/**
	 * MANDATORY on this and the methods below makes a call fail unless a transaction is already
	 * open; the DAO joins it and never starts its own.
	 */
	@Transactional(propagation = Propagation.MANDATORY)
	Pair<String, Long> getByIdForUpdate(String entityId);

	@Transactional(propagation = Propagation.MANDATORY)
	List<Pair<String, Long>> getByIdsForUpdate(List<String> idList);

	@Transactional(propagation = Propagation.MANDATORY)
	void setVersionEntity(String id, Long newVersion);

	@Transactional(propagation = Propagation.MANDATORY)
	T save(T entityForSave);

	@Transactional(propagation = Propagation.MANDATORY)
	List<T> save(List<T> entityForSaveList);

	/**
	 * The function must return a new, non-null object, because ModifyFunction.modify rejects null
	 * and the unchanged input.
	 */
	@Transactional(propagation = Propagation.MANDATORY)
	T modify(T entityForUpdate, ModifyFunction<T, T> modifyFunction);

	@Transactional(propagation = Propagation.MANDATORY)
	T modify(String entityIdForUpdate, ModifyFunction<T, T> modifyFunction);

	@Transactional(propagation = Propagation.MANDATORY)
	List<T> modify(List<T> entityForUpdateList, ModifyFunction<T, T> modifyFunction);

	/**
	 * Takes id to version pairs and loads the matching rows; SubEntityDaoImpl uses it to load
	 * parents at the versions it has just locked.
	 */
	@Transactional(propagation = Propagation.MANDATORY)
	List<T> getEntitiesFromDb(Map<String, Long> idsForFetch);
}
