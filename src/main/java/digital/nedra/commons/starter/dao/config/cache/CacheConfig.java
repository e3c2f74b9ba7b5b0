/*
 * Switches on Spring's annotation-driven caching for the context.
 */
package digital.nedra.commons.starter.dao.config.cache;

import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Configuration;

@EnableCaching
@Configuration
public class CacheConfig {}
