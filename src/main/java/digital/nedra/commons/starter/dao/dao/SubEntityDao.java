package digital.nedra.commons.starter.dao.dao;

import digital.nedra.commons.starter.dao.domain.Content;
import digital.nedra.commons.starter.dao.domain.Entity;
import digital.nedra.commons.starter.dao.domain.HasParent;

import java.util.List;

import org.springframework.retry.annotation.Retryable;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Sub-entities carry a parent id; their versions follow the parent's version, not a counter of
 * their own.
 */
public interface SubEntityDao<C extends Content, T extends Entity<C> & HasParent<String>> {

	T getById(String subEntityId);

	/**
	 * Retried on failure, including the concurrent-modification checks raised while loading.
	 */
	@Retryable(interceptor = "retryInterceptor")
	@Transactional(readOnly = true, propagation = Propagation.MANDATORY, noRollbackFor = RuntimeException.class)
	List<T> getByIds(List<String> subEntitiesIds);

	@Transactional(propagation = Propagation.MANDATORY)
	T save(T subEntityForSave);

	@Transactional(propagation = Propagation.MANDATORY)
	List<T> save(List<T> subEntitiesForSave);

	/**
	 * Requires the parent rows to be locked; see the implementation.
	 */
	@Transactional(propagation = Propagation.MANDATORY)
	T modify(T subEntityForUpdate, ModifyFunction<T, T> modifyFunction);

	@Transactional(propagation = Propagation.MANDATORY)
	T modify(String idSubEntityForUpdate, ModifyFunction<T, T> modifyFunction);

	@Transactional(propagation = Propagation.MANDATORY)
	List<T> modify(List<T> subEntitiesForUpdate, ModifyFunction<T, T> modifyFunction);
}
