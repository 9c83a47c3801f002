/*
 * Exercises the user pages as the first admin: create, edit, set password, duplicate logins and
 * unknown roles. Results are checked in the pages, through user lookups by login and id, and by
 * logging in from a fresh browser. Logins start with t5, which keeps them apart from the admin.
 */
package com.dorsalin.sb2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsalin.sb2.repository.UserRepository;
import com.dorsalin.sb2.service.users.UserManager;

import java.net.http.HttpResponse;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The users pages as the admin uses them; logins start with t5.
 */
class UserPagesTest extends WebTestBase {

    /**
     * Used only to turn a login into the user id that the edit and password addresses need.
     */
    @Autowired
    private UserRepository users;

    /**
     * viewUser gives the stored username, personnel number and roles that the tests compare.
     */
    @Autowired
    private UserManager userManager;

    @Test
    void adminCreatesAnOperatorWhoIsRefusedTheUsersPage() throws Exception {
        var admin = admin();
        assertRedirect("/users", admin.postForm("/users/create", "enabled", "true", "username", "t5operator",
                "password", "t5secret", "fullName", "Т5 Оператор", "roles", "operator"));
        assertTrue(admin.get("/users").body().contains("Т5 Оператор"));

        var operator = browser();
        assertRedirect("/", operator.login("t5operator", "t5secret"));
        // A user with only the operator role is refused the users page with 403.
        assertEquals(403, operator.get("/users").statusCode());
    }

    @Test
    void editChangesTheUserButNotThePassword() throws Exception {
        var admin = admin();
        // The edit form posts no password field, and the login at the end shows that the old
        // password still works.
        admin.postForm("/users/create", "enabled", "true", "username", "t5edit", "password", "t5secret", "roles", "operator");
        int id = users.findByLogin("t5edit").getId();

        assertRedirect("/users", admin.postForm("/users/" + id + "/edit", "enabled", "true", "username", "t5edited",
                "fullName", "Т5 Технолог", "persNumber", "t5-17", "position", "мастер", "roles", "tech"));
        var user = userManager.viewUser(id);
        assertEquals("t5edited", user.getUsername());
        assertEquals("t5-17", user.getPersNumber());
        // Set.copyOf compares the roles without regard to their order.
        assertEquals(Set.of("tech"), Set.copyOf(user.getRoles()));
        assertTrue(admin.get("/users/" + id + "/edit").body().contains("value=\"мастер\""));
        assertRedirect("/", browser().login("t5edited", "t5secret"));
    }

    @Test
    void setPasswordReplacesTheOldOne() throws Exception {
        var admin = admin();
        admin.postForm("/users/create", "enabled", "true", "username", "t5password", "password", "t5old");
        int id = users.findByLogin("t5password").getId();

        // An empty password keeps the form at 200 instead of redirecting.
        assertEquals(200, admin.postForm("/users/" + id + "/setPassword", "password", "").statusCode());
        assertRedirect("/users", admin.postForm("/users/" + id + "/setPassword", "password", "t5new"));
        // The old password now fails and is sent to the login error page.
        assertRedirect("/login?error", browser().login("t5password", "t5old"));
        assertRedirect("/", browser().login("t5password", "t5new"));
    }

    @Test
    void aLoginThatAnotherUserHoldsIsRefused() throws Exception {
        var admin = admin();
        // The login admin is already held by the first admin, so the create is refused with the
        // form.
        var create = admin.postForm("/users/create", "enabled", "true", "username", "admin", "password", "t5other");
        assertEquals(200, create.statusCode());
        assertTrue(create.body().contains("Этот логин уже занят"));

        admin.postForm("/users/create", "username", "t5taken", "password", "t5secret");
        int id = users.findByLogin("t5taken").getId();
        // Renaming to a taken login is refused and leaves the stored login unchanged.
        assertTrue(admin.postForm("/users/" + id + "/edit", "username", "admin").body().contains("Этот логин уже занят"));
        assertEquals("t5taken", userManager.viewUser(id).getUsername());
        // The user's own login is no duplicate.
        assertRedirect("/users", admin.postForm("/users/" + id + "/edit", "username", "t5taken", "fullName", "Т5"));
    }

    @Test
    void aRoleThatTheDatabaseLacksIsLeftOut() throws Exception {
        assertRedirect("/users", admin().postForm("/users/create", "username", "t5ghost", "password", "t5secret",
                "roles", "operator", "roles", "t5nosuchrole"));
        assertEquals(Set.of("operator"), Set.copyOf(userManager.viewUser(users.findByLogin("t5ghost").getId()).getRoles()));
    }

    private static void assertRedirect(String path, HttpResponse<String> response) {
        assertEquals(302, response.statusCode());
        // The scheme and host are stripped so the whole path, including any query, must match
        // exactly.
        assertEquals(path, response.headers().firstValue("Location").orElseThrow().replaceFirst("^https?://[^/]+", ""));
    }
}
