package digital.nedra.commons.example;

import digital.nedra.commons.starter.dao.domain.Content;

/**
 * The payload of the example's entities.
 */
public record Name(String name) implements Content {}
