/*
 * Enables JPA repositories from the repository package and entities from the entity package, with
 * annotation-driven transactions; Boot auto-configuration runs without the Data REST MVC part.
 */
package com.dorsalin.sb2.boot;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.data.rest.RepositoryRestMvcAutoConfiguration;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@EnableJpaRepositories(basePackages={"com.dorsalin.sb2.repository"})
@EnableAutoConfiguration(exclude = RepositoryRestMvcAutoConfiguration.class)
@EnableTransactionManagement
@EntityScan(basePackages = "com.dorsalin.sb2.entity")
public class ApplicationDatabase {
}
