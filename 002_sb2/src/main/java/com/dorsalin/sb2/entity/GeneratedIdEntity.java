package com.dorsalin.sb2.entity;

import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

/**
 * Base of the entities whose id the database generates. The id is a primitive int, 0 until the
 * entity is saved, so ids compare with ==.
 */
@MappedSuperclass
public abstract class GeneratedIdEntity implements Entity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
