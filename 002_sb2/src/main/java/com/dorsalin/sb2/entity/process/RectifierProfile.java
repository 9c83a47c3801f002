/*
 * JPA entity for a named rectifier profile holding a Type and four further attributes: time
 * intervals, values, a cycled step and a program number. resetAllTypeAttributes clears those four
 * as one group and leaves the type and name alone. Type.effectiveValues gives the type constants
 * without the UNKNOWN placeholder, and ProcessAction checks for the CURRENT constant to decide
 * whether a step is a dynamic layer.
 */
package com.dorsalin.sb2.entity.process;

import com.dorsalin.sb2.entity.GeneratedIdEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Entity
@Table(name = "rectifier_profile")
public class RectifierProfile extends GeneratedIdEntity {

    public static RectifierProfile create() {
        return new RectifierProfile();
    }

    /**
     * Lists become new empty lists rather than null, so code reading intervals or values after a
     * reset can iterate without a null check. The two Integer attributes go back to null.
     */
    public void resetAllTypeAttributes() {
        this.setTimeIntervals(new ArrayList<>());
        this.setValues(new ArrayList<>());
        this.setCycledStep(null);
        this.setProgramNumber(null);
    }

    // fields

    private Type type;
    private String name;

    /**
     * Both lists are null on a fresh profile until set or reset.
     */
    private List<Integer> timeIntervals;
    private List<Float> values;
    private Integer cycledStep;
    private Integer programNumber;

    // ctor

    protected RectifierProfile() {
    }

    // properties

    public Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public List<Integer> getTimeIntervals() {
        return timeIntervals;
    }

    public List<Float> getValues() {
        return values;
    }

    public Integer getCycledStep() {
        return cycledStep;
    }

    public Integer getProgramNumber() {
        return programNumber;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTimeIntervals(List<Integer> timeIntervals) {
        this.timeIntervals = timeIntervals;
    }

    public void setValues(List<Float> values) {
        this.values = values;
    }

    public void setCycledStep(Integer cycledStep) {
        this.cycledStep = cycledStep;
    }

    public void setProgramNumber(Integer programNumber) {
        this.programNumber = programNumber;
    }

    // enums

    public enum Type {

        UNKNOWN,
        BUILT_IN,
        CURRENT,
        VOLTAGE;

        /**
         * Filters the constants in declaration order, so the result is BUILT_IN, CURRENT, VOLTAGE.
         * The list cannot be modified.
         */
        public static List<Type> effectiveValues() {
            return Arrays.stream(Type.values()).filter(t->t != UNKNOWN).toList();
        }
    }

}
