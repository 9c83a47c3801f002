/*
 * Persisted coating identified by a code, linked to at most one process through the processId
 * column and to details through the detail_coating table that Detail owns.
 */
package com.dorsalin.sb2.entity.detail;

import com.dorsalin.sb2.entity.GeneratedIdEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "coating")
public class Coating extends GeneratedIdEntity {
    /**
     * Sets only the code; thicknesses and process stay null until assigned.
     */
    public static Coating create(String code) {
        Coating c = new Coating();
        c.setCode(code);
        return c;
    }

    @Getter
    @Setter
    private String code;

    @Getter
    @Setter
    private List<Integer> thicknesses;

    @Getter
    @ManyToOne
    @JoinColumn(name="processId")
    @Setter
    private com.dorsalin.sb2.entity.process.Process process;

}
