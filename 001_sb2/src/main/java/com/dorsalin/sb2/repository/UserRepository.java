/*
 * Reads users sorted, by primitive id or by login.
 */
package com.dorsalin.sb2.repository;

import com.dorsalin.sb2.entity.account.User;

import java.util.stream.Stream;

import org.springframework.data.domain.Sort;
import org.springframework.data.repository.ListCrudRepository;

public interface UserRepository extends ListCrudRepository<User, Integer> {

    /**
     * The stream must be closed after use, inside a transaction.
     */
    Stream<User> findAll(Sort sort);

    /**
     * This int overload returns the entity directly, null when absent, not an Optional.
     */
    User findById(int id);

    User findByLogin(String login);
}
