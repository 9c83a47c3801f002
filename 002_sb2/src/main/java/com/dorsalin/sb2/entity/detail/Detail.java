/*
 * Persisted part description with dimensions, material and area, plus the set of coatings it may
 * receive. Null fields are left out of its JSON, and @DynamicUpdate writes only changed columns.
 */
package com.dorsalin.sb2.entity.detail;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.dorsalin.sb2.entity.GeneratedIdEntity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.Table;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.DynamicUpdate;

@Entity
@DynamicUpdate
@Table(name = "detail")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Detail extends GeneratedIdEntity {
    @Getter @Setter
    private String code;

    @Getter @Setter
    private String name;

    @Getter@Setter
    private String material;

    /**
     * Area, weight and sizes are boxed Floats, so an unknown value stays null instead of becoming
     * zero.
     */
    @Getter @Setter
    private Float area;

    @Getter @Setter
    private Float weight;

    @Getter @Setter
    private Float length;

    @Getter @Setter
    private Float width;

    @Getter @Setter
    private Float height;

    @Getter @Setter
    private Float diameter;

    @Getter @Setter
    private String info;

    /**
     * Detail owns the detail_coating join table; deleting a detail removes only its links, since
     * other details may share its coatings.
     */
    @Getter
    @JsonIgnore
    @ManyToMany(cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    @JoinTable(
            name = "detail_coating",
            joinColumns = { @JoinColumn(name = "detailId") },
            inverseJoinColumns = { @JoinColumn(name = "coatingId") }
    )
    @Setter
    private Set<Coating> coatings;

    /**
     * Use this instead of getCoatings when adding links: a detail that did not come from create
     * may hold null, and this creates and keeps an empty set first.
     */
    public Set<Coating> ensureCoatings() {
        if (coatings == null) coatings = new HashSet<>();
        return coatings;
    }

    /**
     * Starts with an empty coating set so coatings can be added at once; dimensions, weight and
     * info stay null.
     */
    public static Detail create(String code, String name, String material, Float area) {
        Detail d = new Detail();
        d.setCode(code);
        d.setName(name);
        d.setMaterial(material);
        d.setArea(area);
        d.setCoatings(new HashSet<>());
        return d;
    }

}
