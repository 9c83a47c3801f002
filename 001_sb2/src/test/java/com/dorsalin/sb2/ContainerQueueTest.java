/*
 * Drives the container queue pages and their JSON operations through logged-in Browser instances
 * against the running application, then checks the rendered HTML, the JSON answers and the stored
 * rows. plant runs once for the class and stores three enabled positions, two processes (A with a
 * plain action and a current-density action, B with one plain action), a coating per process, four
 * details and an operator account, leaving their ids in int fields that every test reads. Each
 * test makes the containers it checks, either through the create form via createPlanned or
 * directly through the repository via stored. containerForm and location build posts and read
 * redirects the way the page would.
 */
package com.dorsalin.sb2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsalin.sb2.entity.account.User;
import com.dorsalin.sb2.entity.detail.Coating;
import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.entity.detail.Detail;
import com.dorsalin.sb2.entity.device.Position;
import com.dorsalin.sb2.entity.device.PositionType;
import com.dorsalin.sb2.entity.process.Process;
import com.dorsalin.sb2.entity.process.ProcessAction;
import com.dorsalin.sb2.entity.program.Program;
import com.dorsalin.sb2.repository.CoatingRepository;
import com.dorsalin.sb2.repository.ContainerRepository;
import com.dorsalin.sb2.repository.DetailRepository;
import com.dorsalin.sb2.repository.PositionRepository;
import com.dorsalin.sb2.repository.PositionTypeRepository;
import com.dorsalin.sb2.repository.ProcessActionRepository;
import com.dorsalin.sb2.repository.ProcessRepository;
import com.dorsalin.sb2.repository.ProgramRepository;
import com.dorsalin.sb2.repository.RoleRepository;
import com.dorsalin.sb2.repository.UserRepository;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.messaging.SubscribableChannel;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * The container queue: lists, container page, create and edit, empty containers. Processes, coatings,
 * details and positions are made through the repositories; codes start with Q7, positions are 7701-7703.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ContainerQueueTest extends WebTestBase {

    @Autowired PositionTypeRepository positionTypes;
    @Autowired PositionRepository positions;
    @Autowired ProcessRepository processes;
    @Autowired ProcessActionRepository processActions;
    @Autowired CoatingRepository coatings;
    @Autowired DetailRepository details;
    @Autowired ContainerRepository containers;
    @Autowired ProgramRepository programs;
    @Autowired UserRepository users;
    @Autowired RoleRepository roles;
    @Autowired PasswordEncoder passwordEncoder;
    /**
     * The broker channel carries messages the application sends to /topic destinations, so
     * subscribing to it lets a test see what the dashboard would be told.
     */
    @Autowired @Qualifier("brokerChannel") SubscribableChannel brokerChannel;

    int processA, processB, actionPlain, actionCurrent, coatingA, coatingB, bracket, plate, heavy, foreign;

    /**
     * Runs once for the whole class, so every test shares these rows and must not change them.
     */
    @BeforeAll
    void plant() {
        var plain = positionTypes.save(PositionType.create("Q7 промывка", null, null));
        var bath = positionTypes.save(PositionType.create("Q7 ванна", 500f, null));
        // Positions 7701 and 7702 take the empty containers of the last test and 7703 is the load
        // target, so those tests never contend for a position.
        for (int id = 7701; id <= 7703; id++) {
            var position = Position.create(id, 1, Container.Type.SUSPENSION, plain);
            position.setEnabled(true);
            positions.save(position);
        }
        var a = process("Q7-A");
        // Only the second action has a maximum current density (2), so the lookup test expects
        // needCurrentDensity false then true, and the form must carry density and current for
        // actions[1].
        actionPlain = action(a, 1, plain, null);
        actionCurrent = action(a, 2, bath, 2f);
        var b = process("Q7-B");
        action(b, 1, plain, null);
        processA = a.getId();
        processB = b.getId();
        var cA = coating("Q7-ЦА", a);
        var cB = coating("Q7-ЦБ", b);
        coatingA = cA.getId();
        coatingB = cB.getId();
        // Weights feed the checks below: bracket 2.5 × 4 plus plate 4 × 5 gives 30.0, heavy 30 × 2
        // gives 60 over the 50 kg limit, and foreign carries coating B only.
        bracket = detail("Q7-1", 2.5f, cA);
        plate = detail("Q7-2", 4f, cA);
        heavy = detail("Q7-3", 30f, cA);
        foreign = detail("Q7-4", 1f, cB);

        // The password is stored encoded so that login with the plain text "q7op" matches through
        // the same PasswordEncoder.
        var operator = User.create("q7op", passwordEncoder.encode("q7op"));
        operator.setEnabled(true);
        operator.getRoles().add(roles.findByName("operator"));
        users.save(operator);
    }

    /**
     * The code is set apart from the name, so lookups can find the process by its Q7 code.
     */
    private Process process(String code) {
        var process = Process.create(code + " процесс");
        process.setCode(code);
        process.setContainerType(Container.Type.SUSPENSION);
        return processes.save(process);
    }

    /**
     * Every action gets a minimum duration of 60 and the given order within its process.
     */
    private int action(Process process, int order, PositionType type, Float maxDensity) {
        var action = ProcessAction.create(process);
        action.setOrder(order);
        action.setPositionType(type);
        action.setMinDuration(60);
        action.setMaxCurrentDensity(maxDensity);
        return processActions.save(action).getId();
    }

    private Coating coating(String code, Process process) {
        var coating = Coating.create(code);
        coating.setProcess(process);
        return coatings.save(coating);
    }

    /** Saved first without coatings: a new detail would cascade persist onto the stored coating. */
    private int detail(String code, float weight, Coating coating) {
        var detail = Detail.create(code, code + " деталь", null, 1f);
        detail.setWeight(weight);
        detail = details.save(detail);
        detail.getCoatings().add(coating);
        return details.save(detail).getId();
    }

    /**
     * Logs a browser in as the operator made in plant, for paths that must work, or be refused,
     * without admin rights.
     */
    private Browser operator() throws Exception {
        var browser = browser();
        browser.login("q7op", "q7op");
        return browser;
    }

    /** Fields of the edit form as the page posts them: type, details with amounts, process, coating, actions. */
    private String[] containerForm(String type, int process, int coating, int[][] detailAmounts, String density, String current) {
        // Alternating name and value pairs as postForm takes them; actions[0] is the plain action
        // and only actions[1] gets density and current, since only it needs them.
        var fields = new ArrayList<>(List.of("type", type, "detailArea", "10", "selfArea", "1",
                "process", String.valueOf(process), "coating", String.valueOf(coating),
                "actions[0].id", String.valueOf(actionPlain), "actions[1].id", String.valueOf(actionCurrent),
                "actions[1].currentDensity", density, "actions[1].currentValue", current));
        // Each row adds an id and an amount: {{bracket, 4}, {plate, 3}} gives
        // details[0].id=bracket, details[0].amount=4, details[1].id=plate, details[1].amount=3.
        for (int i = 0; i < detailAmounts.length; i++) {
            fields.addAll(List.of("details[" + i + "].id", String.valueOf(detailAmounts[i][0]),
                    "details[" + i + "].amount", String.valueOf(detailAmounts[i][1])));
        }
        return fields.toArray(String[]::new);
    }

    private static String location(HttpResponse<String> response) {
        return response.headers().firstValue("Location").orElse("").replaceFirst("^https?://[^/]+", "");
    }

    private int createPlanned(Browser browser, int[][] detailAmounts) throws Exception {
        // The body is attached to the assertion so a form that comes back with errors instead of a
        // redirect shows why.
        var created = browser.postForm("/queue/create", containerForm("SUSPENSION", processA, coatingA, detailAmounts, "1.5", "80"));
        assertEquals(302, created.statusCode(), created.body());
        // The new id comes from the redirect: "/queue/42" minus the 7 characters of "/queue/"
        // gives 42.
        return Integer.parseInt(location(created).substring("/queue/".length()));
    }

    /**
     * Skips the web layer to put a container straight into a state the form cannot reach.
     */
    private Container stored(Container.State state) {
        return containers.save(Container.create(Container.Type.SUSPENSION, state, null));
    }

    /**
     * Ids under value.playerData.containers of the player state JSON, which is what the dashboard
     * shows.
     */
    private List<Integer> dashboardContainers(Browser browser) throws Exception {
        return ids(browser.getJson("/op/playerStateData").path("value").path("playerData").path("containers"), "id");
    }

    /**
     * Maps each array element to its field as int; a missing path yields an empty list, and a
     * missing field reads as 0.
     */
    private static List<Integer> ids(JsonNode array, String field) {
        return StreamSupport.stream(array.spliterator(), false).map(n -> n.path(field).asInt()).toList();
    }

    @Test
    void operatorCreatesEditsAndSeesContainerWhileDashboardHearsOfIt() throws Exception {
        // Collects only messages addressed to /topic/containers/add.
        var broadcasts = new ArrayList<String>();
        var listener = (org.springframework.messaging.MessageHandler) m -> {
            if ("/topic/containers/add".equals(SimpMessageHeaderAccessor.getDestination(m.getHeaders()))) {
                // Broker payloads arrive as bytes of the serialized JSON, turned into text so the
                // id and detail codes can be searched.
                broadcasts.add(new String((byte[]) m.getPayload()));
            }
        };
        // Subscribed before the create so the broadcast it triggers is caught.
        brokerChannel.subscribe(listener);
        var operator = operator();
        int id;
        try {
            id = createPlanned(operator, new int[][]{{bracket, 4}, {plate, 3}});
        } finally {
            // In finally so the listener is removed even when the create fails and does not keep
            // collecting during other tests.
            brokerChannel.unsubscribe(listener);
        }
        // anyMatch tolerates other broadcasts on the topic; the list is printed on failure.
        assertTrue(broadcasts.stream().anyMatch(b -> b.contains("\"id\":" + id) && b.contains("Q7-1") && b.contains("Q7-2")), broadcasts.toString());

        var edit = operator.get("/queue/" + id + "/edit").body();
        assertTrue(edit.contains("name=\"details[1].amount\" value=\"3\""), edit);
        // The edit form must show the stored amounts and preselect the density 1.5 the create
        // sent.
        assertTrue(edit.contains("<option selected>1.5</option>"), edit);
        // Captures the hidden programId; (?s) lets .* cross line ends, and without a match
        // replaceFirst returns the body unchanged.
        var programId = edit.replaceFirst("(?s).*name=\"programId\" value=\"(\\d+)\".*", "$1");
        // Plate goes from 3 to 5, density to 2.0 and current to 90; the edit post also needs the
        // programId read above.
        var fields = new ArrayList<>(List.of(containerForm("SUSPENSION", processA, coatingA, new int[][]{{bracket, 4}, {plate, 5}}, "2.0", "90")));
        fields.addAll(List.of("programId", programId));
        assertEquals("/queue/" + id, location(operator.postForm("/queue/" + id + "/edit", fields.toArray(String[]::new))));

        var page = operator.get("/queue/" + id).body();
        // The detail row lists code, name, unit weight 4.0 and the new amount 5.
        assertTrue(page.contains("<td>Q7-2</td><td>Q7-2 деталь</td><td>4.0</td><td>5</td>"), page);
        assertTrue(page.contains("<td>2.0</td><td>90.0</td>"), page);
        assertTrue(page.contains("<td>30.0</td>"), "weight 2.5 × 4 + 4 × 5");
        assertTrue(operator.get("/queue/planned").body().contains("<a href=\"/queue/" + id + "\">"));
        assertTrue(dashboardContainers(operator).contains(id));
    }

    @Test
    void listsShowEachStateOnItsTabAndSliceFurtherPages() throws Exception {
        var admin = admin();
        var planned = stored(Container.State.PLANNED).getId();
        var online = stored(Container.State.PROCESSING).getId();
        var finished = stored(Container.State.FINISHED).getId();
        // The bare queue path redirects to the planned tab.
        assertEquals("/queue/planned", location(admin.get("/queue")));
        var tabs = Map.of("planned", planned, "online", online, "finished", finished);
        for (var tab : tabs.entrySet()) {
            var body = admin.get("/queue/" + tab.getKey()).body();
            for (var other : tabs.values()) {
                // Each tab links its own container and none of the other two.
                assertEquals(other.equals(tab.getValue()), body.contains("<a href=\"/queue/" + other + "\">"), tab.getKey() + " " + other);
            }
            // A page size of 1000 keeps the container on page 0 among all the containers the other
            // tests leave behind.
            var slice = admin.getJson("/queue/" + tab.getKey() + "/slice?pageSize=1000&pageNumber=0");
            assertTrue(ids(slice.path("content"), "id").contains(tab.getValue()), slice.toString());
        }
        var item = admin.getJson("/op/containerListItem?id=" + online).path("value");
        assertEquals("PROCESSING", item.path("state").asText());
    }

    @Test
    void containerPageOffersTheActionsItsStateAllows() throws Exception {
        var admin = admin();
        int id = createPlanned(admin, new int[][]{{bracket, 1}});
        var planned = admin.get("/queue/" + id).body();
        assertTrue(planned.contains("onclick=\"toLoad()\"") && planned.contains("onclick=\"op('/op/cancelContainer', {})\""), planned);
        assertFalse(planned.contains("onclick=\"op('/op/sendToWork', {})\""));
        assertEquals("ok", admin.getJson("/op/listLoadTargets").path("status").asText());

        // Loading onto 7703 moves the container on, so its page then offers sendToWork instead of
        // toLoad.
        var sent = admin.postJson("/op/sendToLoad", Map.of("container", id, "position", 7703));
        assertEquals("ok", sent.path("status").asText(), sent.toString());
        var loading = admin.get("/queue/" + id).body();
        assertTrue(loading.contains("onclick=\"op('/op/sendToWork', {})\""), loading);
        assertFalse(loading.contains("onclick=\"toLoad()\""));
        // Unloading, processing and blocked containers each get the operations listed for their
        // state; processing offers lock but not unlock, blocked offers unlock.
        var unloading = admin.get("/queue/" + stored(Container.State.UNLOADING).getId()).body();
        assertTrue(unloading.contains("onclick=\"op('/op/finishContainer', {forced: false})\""), unloading);
        var processing = admin.get("/queue/" + stored(Container.State.PROCESSING).getId()).body();
        assertTrue(processing.contains("onclick=\"op('/op/lockContainer', {})\"") && !processing.contains("onclick=\"op('/op/unlockContainer', {})\""), processing);
        var blocked = admin.get("/queue/" + stored(Container.State.BLOCKED).getId()).body();
        assertTrue(blocked.contains("onclick=\"changeStep()\"") && blocked.contains("onclick=\"op('/op/unlockContainer', {})\""), blocked);
    }

    @Test
    void cancellingAPlannedContainerDeletesIt() throws Exception {
        var admin = admin();
        // Saved before a process and a coating are chosen.
        var created = admin.postForm("/queue/create", "type", "SUSPENSION", "detailArea", "10");
        assertEquals(302, created.statusCode(), created.body());
        int id = Integer.parseInt(location(created).substring("/queue/".length()));
        var answer = admin.postJson("/op/cancelContainer", Map.of("container", id));
        assertEquals("ok", answer.path("status").asText(), answer.toString());
        // Cancelling a planned container removes its row rather than keeping it in another state.
        assertFalse(containers.existsById(id));
    }

    @Test
    void stepOptionsFollowTheProcessActions() throws Exception {
        var admin = admin();
        int id = createPlanned(admin, new int[][]{{bracket, 1}});
        var options = admin.getJson("/op/listChangeContainerStepOptions?container=" + id).path("value");
        // Process A has two actions, so the step options are indices 0 and 1.
        assertEquals(List.of(0, 1), ids(options, "paIndex"), options.toString());

        // Its program done, the container is planned again for process B, of one action: the latest program counts.
        var done = programs.findAllByContainerOrderByCreateDateDesc(containers.findById(id).orElseThrow()).get(0);
        done.setState(Program.State.FINISHED);
        programs.save(done);
        assertEquals("/queue/" + id, location(admin.postForm("/queue/" + id + "/edit",
                containerForm("SUSPENSION", processB, coatingB, new int[][]{}, "1.5", "80"))));
        options = admin.getJson("/op/listChangeContainerStepOptions?container=" + id).path("value");
        // Process B has one action, so only index 0 is left, which shows the newest program
        // decides.
        assertEquals(List.of(0), ids(options, "paIndex"), options.toString());
    }

    @Test
    void jsonClientCreatesAndSendsTheEditFormBack() throws Exception {
        var admin = admin();
        // Arrays.asList because List.of rejects null elements; the server is expected to skip the
        // null action.
        var body = Map.of("type", "SUSPENSION", "process", processA, "coating", coatingA,
                "details", List.of(Map.of("id", bracket, "amount", 2)),
                // A null action, as a client may send, is left out.
                "actions", Arrays.asList(null, Map.of("id", actionPlain), Map.of("id", actionCurrent, "currentDensity", 1, "currentValue", 70)));
        var created = admin.postJson("/queue/create", body);
        assertEquals("ok", created.path("status").asText(), created.toString());
        int id = created.path("value").asInt();

        var form = (ObjectNode) admin.getJson("/queue/" + id + "/edit").path("value");
        // The JSON edit form exposes ids only, not the process or coating entities.
        assertFalse(form.has("processEntity") || form.has("coatingEntity"));
        ((ObjectNode) form.path("details").get(0)).put("amount", 6);
        // Posts the whole form back with only the first detail amount changed to 6, then rereads
        // it.
        var saved = admin.postJson("/queue/" + id + "/edit", form);
        assertEquals(id, saved.path("value").asInt(), saved.toString());
        assertEquals(6, admin.getJson("/queue/" + id + "/edit").path("value").path("details").get(0).path("amount").asInt());
    }

    @Test
    void formLookupsOfferProcessesCoatingsDetailsAndCurrentActions() throws Exception {
        var admin = admin();
        // Only process A is found: both processes match "q7", but the chosen bracket carries only
        // coating A.
        var found = admin.getJson("/queue/op/selectProcesses?search=q7&details=" + bracket + "&offset=0&limit=10").path("value").path("content");
        assertEquals(List.of(processA), ids(found, "id"), found.toString());
        assertEquals(List.of(coatingA), ids(admin.getJson("/queue/op/selectCoatings?process=" + processA + "&details=" + bracket + "," + plate).path("value"), "id"));
        var actions = admin.getJson("/queue/op/queryProcessActions?process=" + processA).path("value");
        // The two JsonNode values print as false and true, joined into one string for a single
        // comparison.
        assertEquals("false true", actions.get(0).path("needCurrentDensity") + " " + actions.get(1).path("needCurrentDensity"));
        // With coating A, details already chosen are left out, so bracket is missing while plate
        // and heavy are offered.
        var others = admin.getJson("/queue/op/searchDetails?searchText=&coating=" + coatingA + "&details=" + bracket).path("value").path("content");
        assertTrue(ids(others, "id").containsAll(List.of(plate, heavy)) && !ids(others, "id").contains(bracket), others.toString());
        // Without a coating, foreign is left out because it shares no coating with the chosen
        // bracket.
        var bySameCoating = admin.getJson("/queue/op/searchDetails?searchText=Q7&details=" + bracket).path("value").path("content");
        assertFalse(ids(bySameCoating, "id").contains(foreign), bySameCoating.toString());
    }

    @Test
    void createRejectsOverweightAForeignCoatingAndADetailTheCoatingDoesNotFit() throws Exception {
        var admin = admin();
        // CYLINDER with heavy × 2 weighs 60 kg, over the 50 kg limit the message names.
        var overweight = admin.postForm("/queue/create", containerForm("CYLINDER", processA, coatingA, new int[][]{{heavy, 2}}, "1.5", "80"));
        assertTrue(overweight.body().contains("Вес деталей больше допустимого (50 кг)"), overweight.body());
        var foreignCoating = admin.postForm("/queue/create", containerForm("SUSPENSION", processA, coatingB, new int[][]{}, "1.5", "80"));
        assertTrue(foreignCoating.body().contains("Покрытие не относится к выбранному процессу"), foreignCoating.body());
        // Coating A belongs to process A, but foreign carries coating B only, so it does not fit.
        var unfit = admin.postForm("/queue/create", containerForm("SUSPENSION", processA, coatingA, new int[][]{{bracket, 1}, {foreign, 1}}, "1.5", "80"));
        assertTrue(unfit.body().contains("Покрытие не подходит для детали"), unfit.body());
        // An empty current for actions[1] must be reported rather than saved.
        var noCurrent = admin.postForm("/queue/create", containerForm("SUSPENSION", processA, coatingA, new int[][]{}, "1.5", ""));
        assertTrue(noCurrent.body().contains("Укажите ток"), noCurrent.body());
    }

    @Test
    void aContainerOnTheLineCannotBeEdited() throws Exception {
        var admin = admin();
        int id = stored(Container.State.PROCESSING).getId();
        // A processing container's page offers no edit link, and a direct post is refused below.
        assertFalse(admin.get("/queue/" + id).body().contains("/queue/" + id + "/edit"));
        var refused = admin.postForm("/queue/" + id + "/edit", containerForm("SUSPENSION", processA, coatingA, new int[][]{}, "1.5", "80"));
        assertTrue(refused.body().contains("Контейнер в этом состоянии изменить нельзя"), refused.body());
        assertEquals(Container.State.PROCESSING, containers.findById(id).orElseThrow().getState());
    }

    @Test
    void adminKeepsEmptyContainersAndAPositionHoldsOnlyOne() throws Exception {
        var admin = admin();
        // An empty container is placed on 7701 and found again by that position.
        assertEquals("/queue/alive", location(admin.postForm("/queue/alive/create", "type", "SUSPENSION", "position", "7701")));
        var id = containers.findByPositionId(7701).orElseThrow().getId();
        assertTrue(admin.get("/queue/alive").body().contains("<a href=\"/queue/alive/" + id + "/edit\">"));
        assertTrue(admin.get("/queue/" + id).body().contains("<td id=\"state\">EMPTY</td>"));
        assertTrue(dashboardContainers(admin).contains(id));

        // 7701 already holds the container above, so a second one there is refused.
        var taken = admin.postForm("/queue/alive/create", "type", "CYLINDER", "position", "7701");
        assertTrue(taken.body().contains("Позиция занята другим контейнером"), taken.body());
        // The edit moves it to 7702 and changes the type, both read back from the stored row.
        assertEquals("/queue/alive", location(admin.postForm("/queue/alive/" + id + "/edit", "type", "CYLINDER", "position", "7702")));
        assertEquals(Container.Type.CYLINDER, containers.findByPositionId(7702).orElseThrow().getType());

        var operator = operator();
        // Empty containers are admin-only: the operator gets 403 on create and delete.
        assertEquals(403, operator.postForm("/queue/alive/create", "type", "SUSPENSION").statusCode());
        assertEquals(403, operator.postForm("/queue/alive/" + id + "/delete").statusCode());
        assertEquals("/queue/alive", location(admin.postForm("/queue/alive/" + id + "/delete")));
        assertFalse(containers.existsById(id));
    }
}
