/*
 * Contract for managing user accounts and roles and for resolving users by login. Spring Security
 * calls it for login through UserDetailsService, and other code resolves users from a Principal or
 * the current security context. Create and update report form problems through Errors and
 * FormValidationException.
 */
package com.dorsalin.sb2.service.users;

import com.dorsalin.sb2.entity.account.User;
import com.dorsalin.sb2.support.FormValidationException;

import java.security.Principal;
import java.util.List;

import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.validation.Errors;

public interface UserManager extends UserDetailsService {

    void createUser(UserForm form, Errors errors) throws FormValidationException;

    void updateUser(int userId, UserForm form, Errors errors) throws FormValidationException;

    void resetPassword(int userId, String password);

    List<UserForm> viewUsers();

    UserForm viewUser(int userId);

    User loadUser(Principal user);

    User getCurrentUser();

    List<String> availableRoles();

}
