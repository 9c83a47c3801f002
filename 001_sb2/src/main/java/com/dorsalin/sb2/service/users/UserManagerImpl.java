/*
 * Administers accounts and answers login lookups on top of user and role repositories and a
 * password encoder. Create and update both pass through applyUserChanges before saving in the same
 * transaction. That method rejects a login held by another user, copies the form fields and syncs
 * roles by name. Read methods turn entities into UserForm views.
 */
package com.dorsalin.sb2.service.users;

import com.dorsalin.sb2.entity.account.Role;
import com.dorsalin.sb2.entity.account.User;
import com.dorsalin.sb2.repository.RoleRepository;
import com.dorsalin.sb2.repository.UserRepository;
import com.dorsalin.sb2.support.FormValidationException;

import jakarta.inject.Inject;
import jakarta.transaction.Transactional;

import java.security.Principal;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.springframework.data.domain.Sort;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.validation.Errors;

@Service
class UserManagerImpl implements UserManager {

    private final UserRepository users;
    private final RoleRepository roles;
    private final PasswordEncoder passwordEncoder;

    @Override
    @Transactional
    public void createUser(UserForm form, Errors errors) throws FormValidationException {
        // The password is encoded only here on creation; update leaves it unchanged and
        // resetPassword replaces it.
        var db = User.create(form.getUsername(), passwordEncoder.encode(form.getPassword()));
        applyUserChanges(db, form, errors);
        users.save(db);
    }

    private void applyUserChanges(User db, UserForm form, Errors errors) throws FormValidationException {
        var sameLoginUser = users.findByLogin(form.getUsername());
        // A match with a different id means another user owns the login; the form error is raised
        // before any field changes.
        if(sameLoginUser != null && sameLoginUser.getId() != db.getId()) {
            throw new FormValidationException(errors, (e) -> e.rejectValue("username", "user.form.username.duplication"));
        }
        db.setEnabled(form.isEnabled());
        db.setLogin(form.getUsername());
        db.setFullName(form.getFullName());
        db.setPersNumber(form.getPersNumber());
        db.setPosition(form.getPosition());
        // The TreeSet drops duplicate names, and a null role list counts as none, so all current
        // roles are then removed.
        final var newRoles = new TreeSet<>(form.getRoles() == null ? Collections.<String>emptyList() : form.getRoles());
        final var currentRoles = db.getRoles();
        // Keeps current roles still named in the form and removes those names from newRoles,
        // leaving only names to add. For example, current admin,tech with form tech,operator drops
        // admin, keeps tech and leaves operator.
        currentRoles.removeIf(currentRole -> !newRoles.remove(currentRole.getName()));
        // The remaining names are looked up, unknown ones are skipped, and the found roles are
        // added straight into the user's own role set.
        newRoles.stream().map(roles::findByName).filter(Objects::nonNull).collect(Collectors.toCollection(db::getRoles));
    }

    @Override
    @Transactional
    public void updateUser(int userId, UserForm form, Errors errors) throws FormValidationException {
        var db = users.findById(userId);
        applyUserChanges(db, form, errors);
        users.save(db);
    }

    @Override
    @Transactional
    public void resetPassword(int userId, String password) {
        var db = users.findById(userId);
        db.setPassword(passwordEncoder.encode(password));
        users.save(db);
    }

    @Override
    @Transactional
    public UserPrincipal loadUserByUsername(String username) throws UsernameNotFoundException {
        final var db = users.findByLogin(username);

        if (db == null) {
            throw new UsernameNotFoundException("User does not exist");
        }

        return new UserPrincipal(db);
    }

    @Override
    @Transactional
    public List<UserForm> viewUsers() {
        // The repository stream is read and closed here, inside the transaction.
        try(var users = this.users.findAll(Sort.by("id"))) {
            return users.map(UserManagerImpl::newUserForm).collect(Collectors.toList());
        }
    }

    private static UserForm newUserForm(User u) {
        // The stored password is not copied into the form.
        return new UserForm(u.getId(), u.isEnabled(), u.getLogin(), null, u.getFullName(), u.getPersNumber(), u.getPosition(),
                getRoleNames(u.getRoles()));
    }

    private static Set<String> getRoleNames(Set<Role> roles) {
        // A null or empty role set becomes an empty set rather than null.
        return roles == null || roles.isEmpty() ? Collections.emptySet()
                : roles.stream().map(Role::getName).collect(Collectors.toSet());
    }

    @Override
    @Transactional
    public UserForm viewUser(int id) {
        var user = users.findById(id);
        // An unknown id returns null instead of throwing.
        if(user == null) {
            return null;
        }
        return newUserForm(user);
    }

    @Override
    @Transactional
    public List<String> availableRoles() {
        return roles.findAll().stream().map(Role::getName).toList();
    }

    @Override
    @Transactional
    public User loadUser(Principal principal) {
        // Unlike getCurrentUser, a missing user throws with the principal's name.
        var user = users.findByLogin(principal.getName());
        if(user == null) {
            throw new UsernameNotFoundException(principal.getName());
        }
        return user;
    }

    @Override
    @Transactional
    public User getCurrentUser() {
        // Yields null when there is no context, no authentication, a blank name or no user with
        // that login.
        return Optional.ofNullable(SecurityContextHolder.getContext())
                .map(SecurityContext::getAuthentication)
                .map(Principal::getName)
                .filter(a -> !a.isBlank())
                .map(users::findByLogin)
                .orElse(null);
    }

    @Inject
    public UserManagerImpl(UserRepository users, RoleRepository roles, PasswordEncoder passwordEncoder) {
        this.users = users;
        this.roles = roles;
        this.passwordEncoder = passwordEncoder;
    }
}
