package digital.nedra.commons.example;

import digital.nedra.commons.starter.dao.domain.Entity;
import digital.nedra.commons.starter.dao.domain.HasParent;

import lombok.Value;
import lombok.With;

/**
 * A row of the child table; its version follows its parent's.
 */
@Value
public class Child implements Entity<Name>, HasParent<String> {

  String id;
  String parentId;
  Name content;
  /**
   * withVersion returns a copy; new children are built with a null version.
   */
  @With
  Long version;
  boolean deleted;
}
