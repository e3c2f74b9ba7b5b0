package digital.nedra.commons.example;

import digital.nedra.commons.starter.dao.domain.Entity;

import lombok.Value;
import lombok.With;

/**
 * A row of the parent table.
 */
@Value
public class Parent implements Entity<Name> {

  String id;
  Name content;
  /**
   * withVersion returns a copy; new parents start with a null version.
   */
  @With
  Long version;
  boolean deleted;
}
