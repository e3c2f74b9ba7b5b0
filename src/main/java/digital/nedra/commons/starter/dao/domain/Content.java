package digital.nedra.commons.starter.dao.domain;

/**
 * Marks the payload type that an entity carries.
 */
public interface Content {
}
