/*
 * CRUD for container details, whose key is the composite ContainerDetail.ID type.
 */
package com.dorsalin.sb2.repository;

import com.dorsalin.sb2.entity.detail.ContainerDetail;

import org.springframework.data.repository.ListCrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ContainerDetailRepository extends ListCrudRepository<ContainerDetail, ContainerDetail.ID> {
}
