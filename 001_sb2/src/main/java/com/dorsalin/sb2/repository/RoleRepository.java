package com.dorsalin.sb2.repository;

import com.dorsalin.sb2.entity.account.Role;

import org.springframework.data.repository.ListCrudRepository;
import org.springframework.stereotype.Repository;

/**
 * Finds a role by its name; null when none matches.
 */
@Repository
public interface RoleRepository extends ListCrudRepository<Role, Integer> {

    Role findByName(String value);
}
