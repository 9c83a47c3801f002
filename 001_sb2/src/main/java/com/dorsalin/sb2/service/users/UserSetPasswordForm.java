/*
 * Holds the one password a set-password page posts; blank is rejected.
 */
package com.dorsalin.sb2.service.users;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class UserSetPasswordForm {

    @NotBlank
    private String password;

}
