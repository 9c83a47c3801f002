/*
 * Drives the content block pages over HTTP in two ways: through a logged-in admin session, and
 * through the public svg address from fresh anonymous sessions. One test takes a single block
 * through create, list, serve, edit, retype to text and delete, checking each step by page content
 * or by the served body. The other checks that a blank code is refused and the form is shown
 * again.
 */
package com.dorsalin.sb2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * The content block pages and the public svg address; codes start with t5.
 */
class ContentBlockPagesTest extends WebTestBase {

    @Test
    void adminCreatesEditsAndDeletesABlockThatIsServedAsSvg() throws Exception {
        var admin = admin();
        // Longer than a short string column.
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\">" + "<rect width=\"1\" height=\"1\"/>".repeat(40) + "</svg>";
        assertRedirect(admin.postForm("/content/create", "code", "t5.icon", "type", "svg", "title", "Т5 иконка", "body", svg));
        assertTrue(admin.get("/content").body().contains("Т5 иконка"));

        // A new browser has no session, so this shows that the svg address answers without a
        // login.
        var anonymous = browser().get("/content/t5.icon.svg");
        assertEquals(svg, anonymous.body());
        assertTrue(anonymous.headers().firstValue("Content-Type").orElseThrow().startsWith("image/svg+xml"));

        assertTrue(admin.get("/content/t5.icon/edit").body().contains("Т5 иконка"));
        assertRedirect(admin.postForm("/content/t5.icon/edit", "type", "svg", "title", "Т5 круг", "body", "<svg><circle/></svg>"));
        assertEquals("<svg><circle/></svg>", browser().get("/content/t5.icon.svg").body());
        // Only svg blocks are served there.
        assertRedirect(admin.postForm("/content/t5.icon/edit", "type", "text", "title", "Т5 текст", "body", "t5 text"));
        // Once the block is retyped to text, the svg address answers with an empty body rather
        // than the stored text.
        assertEquals("", browser().get("/content/t5.icon.svg").body());

        assertTrue(admin.get("/content/t5.icon/delete").body().contains("Т5 текст"));
        assertRedirect(admin.postForm("/content/t5.icon/delete"));
        assertFalse(admin.get("/content").body().contains("t5.icon"));
    }

    @Test
    void aBlockWithoutCodeIsRefused() throws Exception {
        var admin = admin();
        var response = admin.postForm("/content/create", "code", " ", "type", "text", "title", "Т5 без кода");
        // A refused create answers 200 with the form again, carrying an error element, instead of
        // redirecting to the list.
        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("class=\"error\""));
        assertFalse(admin.get("/content").body().contains("Т5 без кода"));
    }

    /**
     * The Browser does not follow redirects, so a successful post is seen here as a 302 whose
     * Location ends in /content.
     */
    private static void assertRedirect(HttpResponse<String> response) {
        assertEquals(302, response.statusCode());
        assertTrue(response.headers().firstValue("Location").orElseThrow().endsWith("/content"));
    }
}
