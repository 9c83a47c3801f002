package com.dorsalin.sb2.service.users;

import jakarta.validation.constraints.NotBlank;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One user as the user pages show and post it. The same form serves create and edit, so the
 * password carries no constraint: the edit form has no password field.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UserForm {

    private int id;

    private boolean enabled;

    @NotBlank
    private String username;

    /**
     * Read only on create; null when the form is built from a stored user.
     */
    private String password;

    private String fullName;

    private String persNumber;

    private String position;

    private Collection<String> roles;

}
