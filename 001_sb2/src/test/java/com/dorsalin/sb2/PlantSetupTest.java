/*
 * Exercises the plant setup pages for position types, positions, transports, rectifier profiles
 * and processes through an admin browser session. Results are checked in the returned pages and
 * also read straight from the repositories injected here. Each test creates what it needs through
 * the forms, with helpers that build types, positions and indexed process action fields. At the
 * end each test deletes its rows in dependency order, so positions, transports and processes go
 * before the types they use. Two tests point the buffer type setting at a test type and restore
 * the earlier value in a finally block.
 */
package com.dorsalin.sb2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsalin.sb2.entity.device.PositionType;
import com.dorsalin.sb2.entity.device.Transport;
import com.dorsalin.sb2.entity.process.ProcessAction;
import com.dorsalin.sb2.entity.process.RectifierProfile;
import com.dorsalin.sb2.repository.PositionRepository;
import com.dorsalin.sb2.repository.PositionTypeRepository;
import com.dorsalin.sb2.repository.ProcessActionRepository;
import com.dorsalin.sb2.repository.ProcessRepository;
import com.dorsalin.sb2.repository.RectifierProfileRepository;
import com.dorsalin.sb2.repository.TransportRepository;
import com.dorsalin.sb2.service.SystemPropertiesService;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The plant setup pages as an admin uses them. Position ids 4401-4409, names and codes start with "i4-".
 */
class PlantSetupTest extends WebTestBase {

    /**
     * The repositories are read directly to see what the form posts stored, including fields the
     * pages do not show.
     */
    @Autowired
    PositionTypeRepository positionTypes;
    @Autowired
    PositionRepository positions;
    @Autowired
    TransportRepository transports;
    @Autowired
    ProcessRepository processes;
    @Autowired
    ProcessActionRepository processActions;
    @Autowired
    RectifierProfileRepository rectifierProfiles;
    /**
     * The properties object it returns is the one the server changes: deleting a type is expected
     * to clear the buffer setting on this same object.
     */
    @Autowired
    SystemPropertiesService systemPropertiesService;

    @Test
    void positionTypesAreCreatedEditedAndDeleted() throws Exception {
        var admin = admin();
        int id = createType(admin, "i4-nickel", "500");
        assertTrue(admin.get("/positionTypes").body().contains("i4-nickel"));

        // Indexed names bind into a list, so index 0 adds one current density entry with value 1.5
        // and speed 0.2, which the edit page must then show.
        assertRedirect("/positionTypes", admin.postForm("/positionTypes/" + id + "/edit",
                "name", "i4-nickel bath", "maxCurrent", "600", "visualTemplate", "bath",
                "suspensionCurrentDensity[0].id", "0", "suspensionCurrentDensity[0].value", "1.5",
                "suspensionCurrentDensity[0].speed", "0.2"));
        var edit = admin.get("/positionTypes/" + id + "/edit").body();
        assertTrue(edit.contains("value=\"i4-nickel bath\"") && edit.contains("value=\"1.5\""));

        assertRedirect("/positionTypes", admin.postForm("/positionTypes/" + id + "/delete"));
        assertTrue(positionTypes.findById(id).isEmpty());
    }

    @Test
    void deletingTypeClearsItFromSettings() throws Exception {
        var admin = admin();
        // An empty maxCurrent is accepted; createType asserts the redirect.
        int id = createType(admin, "i4-buffer", "");
        var properties = systemPropertiesService.getProperties();
        Integer previous = properties.getPtBuffer();
        // Points the buffer setting at the new type, so the delete has a reference to clear.
        properties.setPtBuffer(id);
        try {
            assertRedirect("/positionTypes", admin.postForm("/positionTypes/" + id + "/delete"));
            // The setting may be cleared after the redirect arrives, so the test polls up to 50
            // times, 100 ms apart, about five seconds, before asserting.
            for (int i = 0; i < 50 && properties.getPtBuffer() != null; i++) {
                Thread.sleep(100);
            }
            assertNull(properties.getPtBuffer());
        } finally {
            // Restores the earlier setting even when an assertion fails, so other tests see the
            // buffer type they expect.
            properties.setPtBuffer(previous);
        }
    }

    @Test
    void positionsAreCreatedSwitchedEditedAndDeleted() throws Exception {
        var admin = admin();
        int type = createType(admin, "i4-rinse", "");
        createPosition(admin, 4401, 1, type);
        assertTrue(admin.get("/positions").body().contains("/positions/4401/edit"));

        // asBoolean(true) reads a missing value field as true, so the assertion passes only when
        // the answer explicitly reports false.
        var switched = admin.postJson("/positions/4401/switchEnabled", false);
        assertFalse(switched.path("value").asBoolean(true));
        assertFalse(positions.findById(4401).orElseThrow().isEnabled());

        // The checkbox marker _enabled is sent without an enabled field, so the position binds as
        // disabled; line, rectifier number and lock zone change.
        assertRedirect("/positions", admin.postForm("/positions/4401/edit", "id", "4401", "line", "2",
                "containerType", "CYLINDER", "type.id", "" + type, "_enabled", "on", "rectifierNumber", "7",
                "aoLockZone", "1"));
        var position = positions.findById(4401).orElseThrow();
        assertEquals(2, position.getLine());
        assertEquals(7, position.getRectifierNumber());

        assertRedirect("/positions", admin.postForm("/positions/4401/delete"));
        assertTrue(positions.findById(4401).isEmpty());
        assertRedirect("/positionTypes", admin.postForm("/positionTypes/" + type + "/delete"));
    }

    @Test
    void duplicatePositionIdIsRefused() throws Exception {
        var admin = admin();
        int type = createType(admin, "i4-duplicate", "");
        createPosition(admin, 4402, 1, type);
        var again = admin.postForm("/positions/create", "id", "4402", "line", "3", "containerType", "SUSPENSION",
                "type.id", "" + type, "_enabled", "on", "aoLockZone", "0");
        assertEquals(200, again.statusCode());
        assertTrue(again.body().contains("Позиция с таким номером уже есть"));
        assertEquals(1, positions.findById(4402).orElseThrow().getLine());

        assertRedirect("/positions", admin.postForm("/positions/4402/delete"));
        assertRedirect("/positionTypes", admin.postForm("/positionTypes/" + type + "/delete"));
    }

    @Test
    void transportsAreCreatedEditedSwitchedAndDeleted() throws Exception {
        var admin = admin();
        int type = createType(admin, "i4-transport", "");
        createPosition(admin, 4403, 1, type);
        createPosition(admin, 4404, 1, type);

        // Bean validation errors alone keep the form: no number.
        var invalid = admin.postForm("/transports/create", "type", "AO", "number", "", "_enabled", "on",
                "min", "4403", "max", "4404");
        // A missing number keeps the form at 200 and stores no transport, which is checked by its
        // min position, 4403.
        assertEquals(200, invalid.statusCode());
        assertTrue(transports.findAll().stream().noneMatch(t -> t.getMinPosition() != null && t.getMinPosition() == 4403));

        assertRedirect("/transports", admin.postForm("/transports/create", "type", "AO", "number", "44",
                "enabled", "true", "_enabled", "on", "min", "4403", "max", "4404"));
        // The generated id is not known, so the transport is found by its min position.
        Transport transport = transports.findAll().stream()
                .filter(t -> t.getMinPosition() != null && t.getMinPosition() == 4403).findFirst().orElseThrow();
        // A transport created with bounds is placed at its min position, here 4403.
        assertEquals(4403, transport.getPosition());
        assertTrue(admin.get("/transports").body().contains("/transports/" + transport.getId() + "/edit"));

        assertRedirect("/transports", admin.postForm("/transports/" + transport.getId() + "/edit", "type", "AO",
                "number", "45", "enabled", "true", "_enabled", "on", "min", "4403", "max", "4404"));
        assertEquals(45, transports.findById(transport.getId()).orElseThrow().getNumber());
        assertFalse(admin.postJson("/transports/" + transport.getId() + "/switchEnabled", false)
                .path("value").asBoolean(true));
        assertFalse(transports.findById(transport.getId()).orElseThrow().isEnabled());

        // The delete confirmation page shows the transport's current number, 45.
        assertTrue(admin.get("/transports/" + transport.getId() + "/delete").body().contains("45"));
        assertRedirect("/transports", admin.postForm("/transports/" + transport.getId() + "/delete"));
        assertTrue(transports.findById(transport.getId()).isEmpty());
        // Only the redirect back to the transport list is checked here.
        assertRedirect("/transports", admin.postForm("/transports/dropMotionStat"));

        // An AO made without bounds stands nowhere; made a transfer between two lines it is offered both ends.
        createPosition(admin, 4405, 2, type);
        // With no min and max fields the AO is created without a position.
        assertRedirect("/transports", admin.postForm("/transports/create", "type", "AO", "number", "46", "_enabled", "on"));
        // This transport has no min position to search by, so it is found by its number, 46.
        int unplaced = transports.findAll().stream().filter(t -> Integer.valueOf(46).equals(t.getNumber())).findFirst().orElseThrow().getId();
        assertRedirect("/transports", admin.postForm("/transports/" + unplaced + "/edit", "type", "TRANSFER",
                "number", "46", "_enabled", "on", "min", "4403", "max", "4405"));
        // findValuesAsText collects every nested value field under the answer, in order, so the
        // expected targets are the two ends, 4403 then 4405.
        assertEquals(List.of("4403", "4405"), admin.getJson("/op/listMoveTransportTargets?transport=" + unplaced)
                .path("value").findValuesAsText("value"));
        assertRedirect("/transports", admin.postForm("/transports/" + unplaced + "/delete"));

        // Positions are deleted first, then the type that all three use.
        assertRedirect("/positions", admin.postForm("/positions/4403/delete"));
        assertRedirect("/positions", admin.postForm("/positions/4404/delete"));
        assertRedirect("/positions", admin.postForm("/positions/4405/delete"));
        assertRedirect("/positionTypes", admin.postForm("/positionTypes/" + type + "/delete"));
    }

    @Test
    void rectifierProfilesAreCreatedEditedAndDeleted() throws Exception {
        var admin = admin();
        // A half-filled point is reported, not stored with a null value.
        var halfFilled = admin.postForm("/rectifierProfiles/create", "name", "i4-current", "type", "CURRENT",
                "timePoints[0].interval", "10", "timePoints[0].value", "");
        assertEquals(200, halfFilled.statusCode());
        assertTrue(rectifierProfiles.findAll().stream().noneMatch(r -> "i4-current".equals(r.getName())));

        // Point 2 is wholly empty and is dropped rather than refused, which leaves the intervals
        // 10 and 20.
        assertRedirect("/rectifierProfiles", admin.postForm("/rectifierProfiles/create", "name", "i4-current",
                "type", "CURRENT", "timePoints[0].interval", "10", "timePoints[0].value", "5",
                "timePoints[1].interval", "20", "timePoints[1].value", "8", "timePoints[1].cycle", "true",
                "timePoints[2].interval", "", "timePoints[2].value", ""));
        RectifierProfile profile = rectifierProfiles.findAll().stream()
                .filter(r -> "i4-current".equals(r.getName())).findFirst().orElseThrow();
        assertEquals(List.of(10, 20), profile.getTimeIntervals());
        // cycle true on point 1 makes step index 1 the cycled step.
        assertEquals(1, profile.getCycledStep());
        assertTrue(admin.get("/rectifierProfiles").body().contains("i4-current"));

        // Switching the type to BUILT_IN posts only a program number, without any time points.
        assertRedirect("/rectifierProfiles", admin.postForm("/rectifierProfiles/" + profile.getId() + "/edit",
                "name", "i4-built-in", "type", "BUILT_IN", "programNumber", "3"));
        assertEquals(3, rectifierProfiles.findById(profile.getId()).orElseThrow().getProgramNumber());

        assertRedirect("/rectifierProfiles", admin.postForm("/rectifierProfiles/" + profile.getId() + "/delete"));
        assertTrue(rectifierProfiles.findById(profile.getId()).isEmpty());
    }

    @Test
    void processesAreCreatedEditedAndDeleted() throws Exception {
        var admin = admin();
        int bath = createType(admin, "i4-process-bath", "500");
        int rinse = createType(admin, "i4-process-rinse", "");

        // Row 0 is the page's template row (id -1), which the server drops.
        assertRedirect("/processes", admin.postForm("/processes/create", concat(
                new String[] {"name", "i4-nickel", "code", "i4-NI", "containerType", "SUSPENSION"},
                action(0, -1, 0, "", "", ""), action(1, 0, 1, "" + bath, "60", "120"),
                action(2, 0, 2, "" + rinse, "10", "20"))));
        var process = processes.findByCode("i4-NI");
        List<ProcessAction> actions = processActions.findAllByProcessOrderByOrder(process);
        assertEquals(List.of(bath, rinse), actions.stream().map(a -> a.getPositionType().getId()).toList());
        assertTrue(admin.get("/processes?search=i4-ni").body().contains("/processes/" + process.getId() + "/edit"));
        var listItem = admin.getJson("/op/processListItem?id=" + process.getId());
        // actionsCount is 2 because the template row is not stored.
        assertEquals(2, listItem.path("value").path("actionsCount").asInt());

        // The first action is removed (its index is missing) and a new one is added after the second.
        assertRedirect("/processes", admin.postForm("/processes/" + process.getId() + "/edit", concat(
                new String[] {"name", "i4-nickel", "code", "i4-NI"},
                action(1, actions.get(1).getId(), 2, "" + rinse, "10", "30"), action(2, -1, 0, "", "", ""),
                action(3, 0, 3, "" + bath, "30", "40"))));
        actions = processActions.findAllByProcessOrderByOrder(process);
        assertEquals(List.of(rinse, bath), actions.stream().map(a -> a.getPositionType().getId()).toList());
        // The kept rinse action had its max duration raised from 20 to 30.
        assertEquals(30, actions.get(0).getMaxDuration());

        assertTrue(admin.get("/processes/" + process.getId() + "/delete").body().contains("i4-nickel"));
        assertRedirect("/processes", admin.postForm("/processes/" + process.getId() + "/delete"));
        assertTrue(processes.findById(process.getId()).isEmpty());
        assertRedirect("/positionTypes", admin.postForm("/positionTypes/" + bath + "/delete"));
        assertRedirect("/positionTypes", admin.postForm("/positionTypes/" + rinse + "/delete"));
    }

    @Test
    void processRulesRefuseBadActionsAndKeepUsedTypes() throws Exception {
        var admin = admin();
        int bath = createType(admin, "i4-rule-bath", "");
        int buffer = createType(admin, "i4-rule-buffer", "");
        var properties = systemPropertiesService.getProperties();
        Integer previous = properties.getPtBuffer();
        // While this type is the buffer type, an action that uses it is refused with a form error.
        properties.setPtBuffer(buffer);
        try {
            var onBuffer = admin.postForm("/processes/create", concat(new String[] {"name", "i4-rules", "code", "i4-R1"},
                    action(0, 0, 1, "" + buffer, "", "")));
            assertEquals(200, onBuffer.statusCode());
            assertTrue(onBuffer.body().contains("Этот тип позиции нельзя выбрать для действия процесса"));
        } finally {
            properties.setPtBuffer(previous);
        }

        // A min of 120 above a max of 60 is refused, and no process with code i4-R1 is stored.
        var minAboveMax = admin.postForm("/processes/create", concat(new String[] {"name", "i4-rules", "code", "i4-R1"},
                action(0, 0, 1, "" + bath, "120", "60")));
        assertEquals(200, minAboveMax.statusCode());
        assertTrue(minAboveMax.body().contains("Максимальное время меньше минимального"));
        assertNull(processes.findByCode("i4-R1"));

        assertRedirect("/processes", admin.postForm("/processes/create", concat(
                new String[] {"name", "i4-rules", "code", "i4-R1"}, action(0, 0, 1, "" + bath, "60", "120"))));
        // Once a process action uses bath, deleting bath answers 200 with a message and the type
        // stays.
        var usedType = admin.postForm("/positionTypes/" + bath + "/delete");
        assertEquals(200, usedType.statusCode());
        assertTrue(usedType.body().contains("Тип нельзя удалить: он используется в действиях процессов"));
        assertTrue(positionTypes.findById(bath).isPresent());

        // Deleting the process first lets both types be deleted.
        assertRedirect("/processes", admin.postForm("/processes/" + processes.findByCode("i4-R1").getId() + "/delete"));
        assertRedirect("/positionTypes", admin.postForm("/positionTypes/" + bath + "/delete"));
        assertRedirect("/positionTypes", admin.postForm("/positionTypes/" + buffer + "/delete"));
    }

    /**
     * Creates a type through the form and finds its id by name; if names repeat, the lowest id
     * wins.
     */
    private int createType(Browser admin, String name, String maxCurrent) throws Exception {
        assertRedirect("/positionTypes", admin.postForm("/positionTypes/create",
                "name", name, "maxCurrent", maxCurrent, "visualTemplate", "bath"));
        return positionTypes.findAllByOrderById().stream()
                .filter(t -> name.equals(t.getName())).map(PositionType::getId).findFirst().orElseThrow();
    }

    /**
     * Every position is created as SUSPENSION, enabled and in lock zone 0; only the id, line and
     * type vary.
     */
    private void createPosition(Browser admin, int id, int line, int type) throws Exception {
        assertRedirect("/positions", admin.postForm("/positions/create", "id", "" + id, "line", "" + line,
                "containerType", "SUSPENSION", "type.id", "" + type, "enabled", "true", "_enabled", "on",
                "aoLockZone", "0"));
    }

    /**
     * Builds the six indexed fields of one action row, with runoffTime always "0"; empty strings
     * post the field blank.
     */
    private static String[] action(int index, int id, int order, String type, String minDuration, String maxDuration) {
        String prefix = "actions[" + index + "].";
        return new String[] {prefix + "id", "" + id, prefix + "order", "" + order, prefix + "positionType", type,
                prefix + "minDuration", minDuration, prefix + "maxDuration", maxDuration, prefix + "runoffTime", "0"};
    }

    /**
     * Flattens the name/value arrays in order into the single list that postForm takes.
     */
    private static String[] concat(String[]... parts) {
        return Stream.of(parts).flatMap(Stream::of).toArray(String[]::new);
    }

    /**
     * The response body is the failure message, so a refused form shows its errors.
     */
    private static void assertRedirect(String path, HttpResponse<String> response) {
        assertEquals(302, response.statusCode(), response.body());
        assertTrue(response.headers().firstValue("Location").orElseThrow().endsWith(path));
    }
}
