/*
 * Boots the example application together with the starter and checks the DAO beans against the
 * real database. Plain JdbcTemplate updates change rows behind the cache's back. Each test uses
 * its own ids, so all tests can share one context. ParentRepository is a Mockito spy, which lets
 * one test inject a concurrent version bump and count calls. inTransaction wraps work in
 * TransactionTemplate, and writerHolding starts a second transaction that holds a parent row lock.
 */
package digital.nedra.commons.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import digital.nedra.commons.starter.dao.DaoAutoConfiguration;
import digital.nedra.commons.starter.dao.config.cache.EntityCacheFactory;
import digital.nedra.commons.starter.dao.dao.EntityDao;
import digital.nedra.commons.starter.dao.dao.SubEntityDao;
import digital.nedra.commons.starter.dao.domain.Pair;
import digital.nedra.commons.starter.dao.exception.ConcurrentModificationException;
import digital.nedra.commons.starter.dao.exception.UnknownIdException;
import digital.nedra.commons.starter.dao.exception.UnknownParentIdException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.cache.CacheAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.bean.override.mockito.MockitoSpyBean;
import org.springframework.transaction.IllegalTransactionStateException;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Runs the starter as the example application joins it; ids are the tests' own, apart from the
 * example runner's.
 */
@SpringBootTest
class StarterTest {

  @Autowired
  ApplicationContext context;
  @Autowired
  TransactionTemplate transactions;
  @Autowired
  JdbcTemplate jdbc;
  @Autowired
  EntityCacheFactory caches;
  @Autowired
  EntityDao<Name, Parent> parents;
  @Autowired
  SubEntityDao<Name, Child> children;
  /**
   * With no stubbing, every call on the spy goes through to the real repository bean.
   */
  @MockitoSpyBean
  ParentRepository parentRepository;

  @Test
  void starterStartsAndNeedsMaxAttempts() {
    assertThat(context.getBean(DaoAutoConfiguration.class)).isNotNull();
    assertThat(List.of("retryTxPolicy", "retryTemplate", "retryInterceptor")).allMatch(context::containsBean);
    // This bare context loads only the two auto-configurations and sets no properties, so startup
    // must fail and name dao.retry.max-attempts.
    new ApplicationContextRunner()
        .withConfiguration(AutoConfigurations.of(DaoAutoConfiguration.class, CacheAutoConfiguration.class))
        .run(started -> assertThat(started.getStartupFailure()).hasStackTraceContaining("dao.retry.max-attempts"));
  }

  @Test
  void oneCachePerEntityType() {
    var cache = caches.getOrCreateCache(Parent.class);
    // The cache is named after the entity's simple class name.
    assertThat(cache.getName()).isEqualTo("Parent");
    assertThat(caches.getOrCreateCache(Parent.class)).isSameAs(cache);
    // A manager fixed to the single name "other" cannot supply "Parent", so the factory fails with
    // that name.
    assertThatThrownBy(() -> new EntityCacheFactory(new ConcurrentMapCacheManager("other")).getOrCreateCache(Parent.class))
        .hasMessageStartingWith("failed to get cache Parent");
  }

  @Test
  void entityReadKeepsOrderRejectsUnknownIdsAndServesCacheWhileVersionMatches() {
    inTransaction(() -> parents.save(List.of(parent("r1", "a"), parent("r2", "b"))));
    // One unknown id fails the whole call, and the message names that id.
    assertThatThrownBy(() -> inTransaction(() -> parents.getByIds(List.of("r1", "r-missing"))))
        .isInstanceOf(UnknownIdException.class).hasMessageContaining("r-missing");
    assertThatThrownBy(() -> parents.getByIds(List.of("r1"))).isInstanceOf(IllegalTransactionStateException.class);

    // This changes the name but not the version, so getById still returns the cached "a". Only a
    // version change makes the DAO read the row again.
    jdbc.update("UPDATE parent SET name = 'changed' WHERE id = 'r1'");
    assertThat(parents.getById("r1").getContent().name()).isEqualTo("a");
    jdbc.update("UPDATE parent SET version = version + 1 WHERE id = 'r1'");
    // r2 comes from the cache, r1 from the table, and the result follows the ids asked for.
    assertThat(inTransaction(() -> parents.getByIds(List.of("r1", "r2"))))
        .extracting(Parent::getId, p -> p.getContent().name())
        .containsExactly(tuple("r1", "changed"), tuple("r2", "b"));
  }

  @Test
  void saveAndModifyRaiseTheStoredVersion() throws InterruptedException {
    // A null version is stored as 1. Saving again with 7 gives 2, so the entity's own version is
    // ignored and the stored one is raised by one.
    assertThat(inTransaction(() -> parents.save(parent("s1", "a"))).getVersion()).isEqualTo(1L);
    assertThat(inTransaction(() -> parents.save(new Parent("s1", new Name("b"), 7L, false))).getVersion()).isEqualTo(2L);
    // modify by id and then by entity each raise the version by one, to 3 and then 4, and getById
    // sees 4.
    var byId = inTransaction(() -> parents.modify("s1", p -> rename(p, "c")));
    var byEntity = inTransaction(() -> parents.modify(byId, p -> rename(p, "d")));
    assertThat(List.of(byId, byEntity, parents.getById("s1")))
        .extracting(p -> p.getContent().name(), Parent::getVersion)
        .containsExactly(tuple("c", 3L), tuple("d", 4L), tuple("d", 4L));
    // A function that returns its input unchanged, or null, is rejected with
    // IllegalArgumentException.
    assertThatThrownBy(() -> inTransaction(() -> parents.modify("s1", p -> p))).isInstanceOf(IllegalArgumentException.class);
    assertThatThrownBy(() -> inTransaction(() -> parents.modify("s1", p -> null))).isInstanceOf(IllegalArgumentException.class);

    // Another transaction renames s1 to "e" while modify waits for the row: the function gets "e".
    var writer = writerHolding("s1", () -> parents.save(rename(parents.getById("s1"), "e")));
    // The writer locks s1, renames it to "e" and saves version 5. modify waits for the row, then
    // applies its function to "e", giving "ef" at version 6.
    assertThat(inTransaction(() -> parents.modify("s1", p -> rename(p, p.getContent().name() + "f"))))
        .extracting(p -> p.getContent().name(), Parent::getVersion).containsExactly("ef", 6L);
    // join rethrows any failure from the writer thread.
    writer.join();
  }

  @Test
  void lockSetVersionAndStaleFetch() {
    inTransaction(() -> parents.save(parent("l1", "a")));
    // The lock read returns the (id, version) pair, here version 1.
    assertThat(inTransaction(() -> parents.getByIdForUpdate("l1"))).isEqualTo(new Pair<>("l1", 1L));
    inTransaction(() -> {
      parents.setVersionEntity("l1", 5L);
      return null;
    });
    assertThat(parents.getById("l1").getVersion()).isEqualTo(5L);
    // Asking for version 4 while the row holds 5 finds no row, and the read is reported as a
    // concurrent modification.
    assertThatThrownBy(() -> inTransaction(() -> parents.getEntitiesFromDb(Map.of("l1", 4L))))
        .hasMessage("Concurrent modification situation detected");
  }

  @Test
  void subEntitiesFollowTheirParentsVersion() throws InterruptedException {
    inTransaction(() -> parents.save(List.of(parent("sp1", "a"), parent("sp2", "b"))));
    jdbc.update("UPDATE parent SET version = 4 WHERE id = 'sp2'");
    var saved = inTransaction(() -> children.save(List.of(child("sc1", "sp2"), child("sc2", "sp1"), child("sc3", "sp2"))));
    assertThat(saved).extracting(Child::getId, Child::getVersion)
        .containsExactly(tuple("sc1", 5L), tuple("sc2", 2L), tuple("sc3", 5L));
    assertThat(inTransaction(() -> parents.getByIds(List.of("sp1", "sp2")))).extracting(Parent::getVersion).containsExactly(2L, 5L);
    assertThat(inTransaction(() -> children.getByIds(List.of("sc3", "sc1")))).containsExactly(saved.get(2), saved.get(0));

    // sc2 follows sp1, from 2 to 3.
    var modified = inTransaction(() -> children.modify("sc2", c -> rename(c, "renamed")));
    assertThat(modified).extracting(c -> c.getContent().name(), Child::getVersion).containsExactly("renamed", 3L);
    // The writer locks sp1 and saves sc2 as "x" at version 4. modify waits, sees "x", and gives
    // "xy" at version 5.
    var writer = writerHolding("sp1", () -> children.save(rename(children.getById("sc2"), "x")));
    assertThat(inTransaction(() -> children.modify("sc2", c -> rename(c, c.getContent().name() + "y"))))
        .extracting(c -> c.getContent().name(), Child::getVersion).containsExactly("xy", 5L);
    writer.join();

    assertThatThrownBy(() -> inTransaction(() -> children.save(child("sc4", "sp-missing"))))
        .isInstanceOf(UnknownParentIdException.class).hasMessageContaining("sp-missing");
    // sc1's own version no longer agrees with its parent sp2's version 5, so the read fails with
    // ConcurrentModificationException.
    jdbc.update("UPDATE child SET version = 9 WHERE id = 'sc1'");
    assertThatThrownBy(() -> inTransaction(() -> children.getByIds(List.of("sc1"))))
        .isInstanceOf(ConcurrentModificationException.class);
  }

  @Test
  void aVersionRaceWhileReadingIsRetriedWithinTheCallUpToMaxAttempts() {
    inTransaction(() -> parents.save(parent("race", "a")));
    // The stored version 2 leaves the cached copy at 1 stale, so the read must go to the table.
    jdbc.update("UPDATE parent SET version = 2 WHERE id = 'race'");
    // Another transaction raises the version between the version read and the fetch, once.
    doAnswer(call -> {
      // runAsync uses another thread and so another connection. Its committed bump to 3 lands
      // between the version read and the first fetch, which then misses. The second fetch is real,
      // and a result at version 3 shows the DAO re-reading within one call.
      CompletableFuture.runAsync(() -> jdbc.update("UPDATE parent SET version = 3 WHERE id = 'race'")).join();
      return call.callRealMethod();
    }).doCallRealMethod().when(parentRepository).findEntities(any());
    assertThat(inTransaction(() -> parents.getByIds(List.of("race")))).extracting(Parent::getVersion).containsExactly(3L);

    assertThatThrownBy(() -> inTransaction(() -> parents.getByIds(List.of("retry-missing"))))
        .isInstanceOf(UnknownIdException.class);
    // The spy counts calls across the whole test, so matching the exact id list isolates this
    // read's three attempts.
    verify(parentRepository, times(3)).findVersions(List.of("retry-missing"));
  }

  /**
   * Starts a transaction that locks the parent row, waits half a second, runs the write and commits.
   */
  private CompletableFuture<Void> writerHolding(String parentId, Runnable write) throws InterruptedException {
    // The caller waits on this latch until the row lock is held, so the caller's next transaction
    // is sure to block behind the writer.
    var locked = new CountDownLatch(1);
    var writer = CompletableFuture.runAsync(() -> inTransaction(() -> {
      parents.getByIdForUpdate(parentId);
      locked.countDown();
      LockSupport.parkNanos(500_000_000L);
      write.run();
      return null;
    }));
    locked.await();
    return writer;
  }

  private <R> R inTransaction(Supplier<R> work) {
    // execute commits on a normal return. On a runtime exception it rolls back and rethrows, which
    // is what assertThatThrownBy sees.
    return transactions.execute(status -> work.get());
  }

  private static Parent parent(String id, String name) {
    return new Parent(id, new Name(name), null, false);
  }

  private static Parent rename(Parent parent, String name) {
    return new Parent(parent.getId(), new Name(name), parent.getVersion(), false);
  }

  private static Child rename(Child child, String name) {
    return new Child(child.getId(), child.getParentId(), new Name(name), child.getVersion(), false);
  }

  /**
   * The content name equals the id.
   */
  private static Child child(String id, String parentId) {
    return new Child(id, parentId, new Name(id), null, false);
  }
}
