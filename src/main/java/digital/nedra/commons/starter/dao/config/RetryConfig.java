/*
 * Builds one retry policy from the dao.retry.max-attempts property and shares it between a
 * RetryTemplate and a stateless method interceptor. The interceptor's bean name, retryInterceptor,
 * is the name the DAO interfaces' @Retryable annotations point at.
 */
package digital.nedra.commons.starter.dao.config;

import java.util.HashMap;

import lombok.val;

import org.aopalliance.intercept.MethodInterceptor;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.retry.RetryPolicy;
import org.springframework.retry.annotation.EnableRetry;
import org.springframework.retry.interceptor.RetryInterceptorBuilder;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.transaction.TransactionException;

@EnableRetry
@Configuration
public class RetryConfig {

	@Bean("retryTxPolicy")
	public RetryPolicy retryPolicy(@Value("${dao.retry.max-attempts}") Integer maxAttempts) {
		// Any RuntimeException is retried, TransactionException included; exception types outside
		// this map end the attempts at once.
		val retryableExceptions = new HashMap<Class<? extends Throwable>, Boolean>();
		retryableExceptions.put(TransactionException.class, true);
		retryableExceptions.put(RuntimeException.class, true);
		// maxAttempts counts the first call, so a value of 3 means one call plus up to two
		// retries.
		return new SimpleRetryPolicy(maxAttempts, retryableExceptions);
	}

	@Bean
	public RetryTemplate retryTemplate(RetryPolicy retryPolicy) {
		val retryTemplate = new RetryTemplate();
		retryTemplate.setRetryPolicy(retryPolicy);
		return retryTemplate;
	}

	@Bean
	public MethodInterceptor retryInterceptor(RetryPolicy retryPolicy) {
		// Stateless retry makes the next attempt within the same call and the caller's transaction.
		return RetryInterceptorBuilder.stateless()
				.retryPolicy(retryPolicy)
				.build();
	}
}
