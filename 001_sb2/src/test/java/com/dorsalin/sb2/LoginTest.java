/*
 * Checks form login of the first admin over HTTP: the login page, the redirect after a correct
 * password, logging out, and the redirect to the error page after a wrong password.
 */
package com.dorsalin.sb2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LoginTest extends WebTestBase {

    @Test
    void firstAdminLogsInAndOut() throws Exception {
        var browser = browser();
        assertTrue(browser.get("/login").body().contains("name=\"password\""));

        var login = browser.login("admin", "admin");
        assertEquals(302, login.statusCode());
        // The Location header may be absolute, so the scheme and host are stripped before the path
        // is compared with "/".
        assertEquals("/", login.headers().firstValue("Location").orElseThrow().replaceFirst("^https?://[^/]+", ""));
        // The login page shows a logout form only while the session is logged in, so it serves as
        // a probe of the session state.
        assertTrue(browser.get("/login").body().contains("action=\"/logout\""));

        browser.postForm("/logout");
        assertFalse(browser.get("/login").body().contains("action=\"/logout\""));
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        var browser = browser();
        var login = browser.login("admin", "wrong");
        assertEquals(302, login.statusCode());
        assertTrue(login.headers().firstValue("Location").orElseThrow().endsWith("/login?error"));
        assertTrue(browser.get("/login?error").body().contains("Неверный логин или пароль"));
    }
}
