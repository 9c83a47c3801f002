/*
 * Tests the properties page through the admin session. A valid post is redirected, applied to the
 * running SystemPropertiesService and stored, so a new SystemPropertiesServiceImpl over the same
 * ContentBlockRepository reads it back after init(). An invalid post is shown again with an error
 * and changes nothing. params() turns a form into the name/value pairs the page posts, and the
 * first test posts the original settings back in finally.
 */
package com.dorsalin.sb2.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsalin.sb2.WebTestBase;
import com.dorsalin.sb2.controllers.dto.SystemPropertiesForm;
import com.dorsalin.sb2.entity.device.PositionType;
import com.dorsalin.sb2.repository.ContentBlockRepository;
import com.dorsalin.sb2.repository.PositionTypeRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The settings page; in this package so that a second SystemPropertiesServiceImpl can start as after a restart.
 */
class SystemPropertiesPageTest extends WebTestBase {

    @Autowired
    private SystemPropertiesService service;

    @Autowired
    private ContentBlockRepository blocks;

    @Autowired
    private PositionTypeRepository positionTypes;

    @Test
    void savedSettingsAreLiveAndSurviveARestart() throws Exception {
        // A new position type, chosen as both the loading and the finish type; its id must appear
        // as an option on the page.
        int typeId = positionTypes.save(PositionType.create("t5 загрузка", null, null)).getId();
        // Snapshot of the current settings, posted back in finally so later tests see them.
        var original = new SystemPropertiesForm(service.getProperties());
        var admin = admin();
        try {
            var page = admin.get("/properties").body();
            assertTrue(page.contains("value=\"" + original.getLineTitle() + "\""));
            assertTrue(page.contains("<option value=\"" + typeId + "\""));

            var form = new SystemPropertiesForm(service.getProperties());
            form.setLineTitle("t5 линия");
            form.setLoadingPositionType(typeId);
            form.setFinishPositionTypes(List.of(typeId));
            var saved = admin.postForm("/properties", params(form));
            // 302 is the redirect after a successful save; the saved notice shows on the next load
            // of the page.
            assertEquals(302, saved.statusCode());
            assertEquals("t5 линия", service.getProperties().getLineTitle());
            assertEquals(typeId, service.getProperties().getPtLoading());
            assertTrue(admin.get("/properties").body().contains("Настройки сохранены"));

            // A second instance built outside Spring; init() loads the stored settings as startup
            // would.
            var restarted = new SystemPropertiesServiceImpl(blocks);
            restarted.init();
            assertEquals("t5 линия", restarted.getProperties().getLineTitle());
            assertEquals(typeId, restarted.getProperties().getPtLoading());
            assertEquals(List.of(typeId), restarted.getProperties().getFinishPositionTypes());
        } finally {
            admin.postForm("/properties", params(original));
        }
    }

    @Test
    void aValueThatFailsValidationChangesNothing() throws Exception {
        String title = service.getProperties().getLineTitle();
        var form = new SystemPropertiesForm(service.getProperties());
        form.setLineTitle("t5 не сохранять");
        // A negative suspension area fails validation, so the title change in the same post is not
        // saved either.
        form.setSuspensionArea(-1f);

        var response = admin().postForm("/properties", params(form));
        // A failed post answers 200 with the form and an error marker instead of redirecting.
        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("class=\"error\""));
        assertEquals(title, service.getProperties().getLineTitle());
    }

    /**
     * The fields as the page posts them: lists as repeated names, nulls left out.
     */
    private static String[] params(SystemPropertiesForm form) {
        // The _finishPositionTypes marker follows Spring's field-marker convention, so when the
        // list has no entries the field is bound as empty rather than left unchanged.
        var out = new ArrayList<String>(List.of("_finishPositionTypes", "on"));
        // Jackson turns the form into a map keyed by its JSON field names.
        Map<?, ?> fields = JSON.convertValue(form, Map.class);
        fields.forEach((name, value) -> {
            // A collection gives one pair per element, null gives none, and any other value gives
            // one pair through toString.
            Collection<?> values = value instanceof Collection ? (Collection<?>) value
                    : value == null ? List.of() : List.of(value);
            values.forEach(one -> {
                out.add(name.toString());
                out.add(one.toString());
            });
        });
        return out.toArray(String[]::new);
    }
}
