/*
 * Registers the starter: scans this package and its subpackages for components and
 * configuration-properties classes, asks to be ordered ahead of other auto-configurations, and
 * logs one line when the bean is initialised.
 */
package digital.nedra.commons.starter.dao;

import jakarta.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.AutoConfigureOrder;
import org.springframework.boot.context.properties.ConfigurationPropertiesScan;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;

@Configuration
@ComponentScan
@ConfigurationPropertiesScan
@AutoConfigureOrder(Ordered.HIGHEST_PRECEDENCE)
@Slf4j
public class DaoAutoConfiguration {

	@PostConstruct
	public void init() {
		log.info("Starter: subentity-jdbc-dao-starter started");
	}
}
