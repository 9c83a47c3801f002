/*
 * Lists transports in set orders and finds them by their end positions or by type and number.
 */
package com.dorsalin.sb2.repository;

import com.dorsalin.sb2.entity.device.Transport;

import java.util.List;

import org.springframework.data.repository.ListCrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface TransportRepository extends ListCrudRepository<Transport, Integer> {

    List<Transport> findAllByOrderById();
    List<Transport> findAllByOrderByTypeAscNumberAsc();

    /**
     * Найти все траснпорты по номеру минимальной или максимальной позиции
     */
    List<Transport> findAllByMinPositionOrMaxPosition(int min, int max);

    /**
     * Returns null when none matches; more than one match makes Spring Data throw.
     */
    Transport findByTypeAndNumber(Transport.Type type, int number);
}
