/*
 * Boots the example host and builds its two DAOs by hand from the repositories and from the
 * per-type caches that the starter's EntityCacheFactory supplies. The child DAO takes the parent
 * DAO as a constructor argument. At startup a CommandLineRunner saves, reads, modifies and locks
 * entities in one transaction, then reads an unknown id in a second transaction to show the
 * failure.
 */
package digital.nedra.commons.example;

import digital.nedra.commons.starter.dao.config.cache.EntityCacheFactory;
import digital.nedra.commons.starter.dao.dao.EntityDao;
import digital.nedra.commons.starter.dao.dao.EntityDaoImpl;
import digital.nedra.commons.starter.dao.dao.SubEntityDao;
import digital.nedra.commons.starter.dao.dao.SubEntityDaoImpl;
import digital.nedra.commons.starter.dao.exception.UnknownIdException;

import java.util.List;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The host's part: entities, repositories, DataSource and transactions; the starter comes in
 * through its auto-configuration.
 */
@SpringBootApplication
public class ExampleApplication {

  public static void main(String[] args) {
    SpringApplication.run(ExampleApplication.class, args);
  }

  @Bean
  EntityDao<Name, Parent> parentDao(ParentRepository repository, EntityCacheFactory caches) {
    // Repeated getOrCreateCache calls for one class return the same cache, so each entity type
    // keeps a single cache.
    return new EntityDaoImpl<>(repository, caches.getOrCreateCache(Parent.class));
  }

  @Bean
  SubEntityDao<Name, Child> childDao(ChildRepository repository, EntityCacheFactory caches,
                                     EntityDao<Name, Parent> parentDao) {
    // The parent DAO is passed in because, as StarterTest shows, saving a child raises its
    // parent's version, and the child's version follows the parent's.
    return new SubEntityDaoImpl<>(repository, caches.getOrCreateCache(Child.class), parentDao);
  }

  @Bean
  CommandLineRunner demo(TransactionTemplate tx, EntityDao<Name, Parent> parents, SubEntityDao<Name, Child> children) {
    return args -> {
      // Every DAO call below shares this one transaction. getByIds, for one, is refused outside a
      // transaction with IllegalTransactionStateException.
      tx.executeWithoutResult(status -> {
        // The new entities carry a null version, and save returns them with the versions it
        // stored.
        print("saved parents", parents.save(List.of(
            new Parent("p1", new Name("first"), null, false),
            new Parent("p2", new Name("second"), null, false))));
        // c1 and c3 share parent p1, so both follow p1's version.
        print("saved children", children.save(List.of(
            new Child("c1", "p1", new Name("one"), null, false),
            new Child("c2", "p2", new Name("two"), null, false),
            new Child("c3", "p1", new Name("three"), null, false))));
        // The result follows the order of the ids asked for, p2 before p1, whatever the table
        // order.
        print("read parents p2, p1", parents.getByIds(List.of("p2", "p1")));
        print("read children c3, c1, c2", children.getByIds(List.of("c3", "c1", "c2")));
        print("modified parent", parents.modify("p1", p -> new Parent(p.getId(), new Name("renamed"), p.getVersion(), false)));
        print("modified child", children.modify("c2",
            c -> new Child(c.getId(), c.getParentId(), new Name("renamed"), c.getVersion(), false)));
        print("locked parent", parents.getByIdForUpdate("p2"));
      });
      // UnknownIdException escapes the second transaction and is caught here, so the runner
      // returns normally and does not fail application startup.
      try {
        tx.executeWithoutResult(status -> parents.getByIds(List.of("unknown")));
      } catch (UnknownIdException e) {
        print("unknown id", e.getMessage());
      }
    };
  }

  private static void print(String label, Object result) {
    System.out.println(label + ": " + result);
  }
}
