package com.dorsalin.sb2.service.process;

import com.dorsalin.sb2.entity.detail.Container;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ProcessForm {

    @NotBlank
    private String name;

    private String code;

    private boolean deleted;

    private Container.Type containerType;

    /**
     * Cascades validation to every action row. Final, so rows are added to the list the getter
     * returns; the constructors leave it empty.
     */
    @Valid
    private final List<ProcessFormAction> actions = new ArrayList<>();

    public ProcessForm(com.dorsalin.sb2.entity.process.Process process) {
        this.name = process.getName();
        this.code = process.getCode();
        this.deleted = process.isDeleted();
        this.containerType = process.getContainerType();
    }
}
