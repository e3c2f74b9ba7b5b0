package digital.nedra.commons.starter.dao.dao;

import lombok.NonNull;

import org.springframework.util.Assert;

/**
 * Функция преобразования сущности
 *
 * @see Assert#notNull(Object, String)
 *
 * @param <R> тип результата
 * @param <E> тип преобразуемого объекта
 */
@FunctionalInterface
public interface ModifyFunction<R, E> {

	/**
	 * Конвертация объекта
	 * @param object входной объект
	 * @return результат
	 */
	R apply(@NonNull E object);

	/**
	 * Конвертация объекта
	 *
	 * @param entity входной объект типа {@code E}
	 * @return результат типа {@code R}
	 *
	 */
	default R modify(@NonNull E entity) {
		// Enforces at runtime what @NonNull only declares.
		Assert.notNull(entity, "Entity for modification required");
		var result = apply(entity);
		Assert.notNull(result, "Result of modification should not be null");
		// Compares identity only: returning the same instance is rejected, while a copy with equal
		// content is accepted.
		Assert.isTrue(result != entity, "The modification function should not modify the original object");
		return result;
	}
}
