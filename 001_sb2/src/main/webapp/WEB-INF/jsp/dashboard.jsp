<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<style>
#schema .position.active rect { fill: #dfd; }
#schema .position.locked rect { stroke: #b00; stroke-width: 3; }
#schema .position.disabled { opacity: 0.4; }
#schema .transport.moving rect, #schema .transport.taking rect, #schema .transport.putting rect { fill: #ffd; }
</style>
<h1>Линия</h1>
<p>Режим: <b id="modeName"></b>, программ: <span id="programs"></span>, команд: <span id="commands"></span>,
окончание: <span id="lastFinish"></span>
<c:if test="${pageContext.request.userPrincipal != null}"><span id="modeSwitches"></span></c:if></p>
<div id="schema"></div>

<h2>Транспорт</h2>
<c:if test="${pageContext.request.userPrincipal != null}">
<p>
<select id="transport">
<c:forEach var="option" items="${transportNames}"><option value="${option.value}">${h.h(option.label)}</option></c:forEach>
</select>
<select id="target"></select>
<button type="button" onclick="moveTransport()">Переместить</button>
<button type="button" onclick="transportCommand('/op/transportTake')">Взять</button>
<button type="button" onclick="transportCommand('/op/transportPut')">Поставить</button>
</p>
</c:if>
<table id="transports"><tr><th>Транспорт</th><th>Состояние</th><th>Позиция</th><th>Цель</th></tr></table>

<h2>Позиции</h2>
<table id="positions"><tr><th>Позиция</th><th>Тип</th><th>Состояние</th><th>Осталось, с</th><th>Температура</th><th>Напряжение</th><th>Ток</th></tr></table>

<h2>Контейнеры на линии</h2>
<table id="containers"><tr><th>Контейнер</th><th>Состояние</th><th>Позиция</th><th>Транспорт</th><th>Шаг</th></tr></table>

<script>
var modeSwitches = ${h.json(processControlSwitches)};
var modeNames = {<c:forEach var="m" items="${processControlSwitches}">${m.key}: '${h.t('mode.' += m.key)}', </c:forEach>};
var svgNs = 'http://www.w3.org/2000/svg';
var loaded = false, pending = [];

// A table row per id, made on first use; cells are filled by column number.
function row(table, id, cells) {
    var tr = document.getElementById(table + '-' + id);
    if (!tr) {
        tr = document.getElementById(table).insertRow();
        tr.id = table + '-' + id;
        for (var i = 0; i < cells; i++) tr.insertCell();
        tr.cells[0].textContent = id;
    }
    return tr;
}

function set(tr, values) {
    for (var i in values) tr.cells[i].textContent = values[i] == null ? '' : values[i];
}

function showStatus(status) {
    document.getElementById('modeName').textContent = modeNames[status.mode];
    var headerMode = document.getElementById('mode');
    if (headerMode) headerMode.textContent = modeNames[status.mode];
    document.getElementById('programs').textContent = status.programs;
    document.getElementById('commands').textContent = status.commands;
    document.getElementById('lastFinish').textContent = status.lastFinishTime ? new Date(status.lastFinishTime).toLocaleString() : '—';
    var switches = document.getElementById('modeSwitches');
    if (!switches) return;
    switches.innerHTML = '';
    (modeSwitches[status.mode] || []).forEach(function (mode) {
        var button = document.createElement('button');
        button.textContent = modeNames[mode];
        button.onclick = function () { sb2Post('/switchMode?mode=' + mode, {}); };
        switches.appendChild(button);
    });
}

// Puts a schema group where another one stands (transports and containers go with their positions).
function placeAt(g, at, dy) {
    if (!g || !at) return;
    g.setAttribute('transform', at.getAttribute('transform') + ' translate(0,' + dy + ')');
}

function onPosition(m) {
    set(row('positions', m.id, 7), {2: !m.enabled ? 'отключена' : m.locked ? 'заблокирована' : m.active ? 'в работе' : 'свободна',
        3: m.timeLeft == null ? null : Math.round(m.timeLeft / 1000)});
    var g = document.getElementById('p' + m.id);
    if (g) {
        g.classList.toggle('active', m.active);
        g.classList.toggle('locked', !!m.locked);
        g.classList.toggle('disabled', !m.enabled);
    }
}

function onTransport(m) {
    set(row('transports', m.id, 4), {1: m.state, 2: m.position, 3: m.targetPosition});
    var g = document.getElementById('t' + m.id);
    if (g) {
        placeAt(g, document.getElementById('p' + m.position), 0);
        ['moving', 'taking', 'putting'].forEach(function (s) { g.classList.toggle(s, m.state === s.toUpperCase()); });
    }
    var select = document.getElementById('transport');
    if (select && +select.value === m.id && m.state === 'STOPPED') loadTargets();
}

function onContainer(m) {
    var tr = row('containers', m.id, 5);
    var g = document.getElementById('c' + m.id);
    if (m.position == null) {
        tr.remove();
        if (g) g.remove();
        return;
    }
    set(tr, {1: m.state, 2: m.position, 3: m.transport, 4: m.paIndex == null ? null : (m.paIndex + 1) + ' / ' + m.processActions});
    var svg = document.querySelector('#schema svg');
    if (!svg) return;
    if (!g) {
        g = document.createElementNS(svgNs, 'g');
        g.id = 'c' + m.id;
        g.innerHTML = '<rect x="5" y="5" width="40" height="18" fill="#9cf" stroke="#333"/><text x="25" y="18" font-size="12" text-anchor="middle">' + m.number + '</text>';
        svg.appendChild(g);
    }
    placeAt(g, document.getElementById(m.transport != null ? 't' + m.transport : 'p' + m.position), m.transport != null ? -30 : 0);
}

function onScheme(m) {
    if (m._type === 'P') onPosition(m);
    else if (m._type === 'T') onTransport(m);
    else if (m._type === 'C') onContainer(m);
}

function onTelemetry(t) {
    set(row('positions', t.id, 7), {4: t.temp, 5: t.voltage, 6: t.current});
}

function onMessage(destination, body) {
    if (!loaded) { pending.push([destination, body]); return; }
    if (destination === '/topic/status') showStatus(body);
    else if (destination === '/topic/scheme') onScheme(body);
    else if (destination === '/topic/telemetry') onTelemetry(body);
    else if (destination === '/topic/containers/remove' || body.position == null) onContainer({id: body.id, position: null});
    else set(row('containers', body.id, 5), {1: body.state});
}

// The line as it is now; messages that came meanwhile are applied after it.
function loadLine() {
    sb2Get('/op/status').then(function (answer) { showStatus(answer.value); });
    sb2Get('/op/playerStateData').then(function (answer) {
        var state = answer.value;
        document.getElementById('schema').innerHTML = state.playerSvg || '<p>Схема не сохранена (<a href="/schema">Схема</a>).</p>';
        ['positions', 'transports', 'containers'].forEach(function (table) {
            var rows = document.getElementById(table).rows;
            while (rows.length > 1) rows[1].remove();
        });
        state.playerData.positions.forEach(function (p) {
            set(row('positions', p.id, 7), {1: p.typeName});
            onTelemetry(p);
        });
        state.playerData.transports.sort(function (a, b) { return a.id - b.id; }).forEach(function (t) {
            set(row('transports', t.id, 4), {0: (t.type === 'AO' ? 'AO' : 'TR') + t.number});
        });
        state.initialMessages.forEach(onScheme);
        loaded = true;
        pending.splice(0).forEach(function (m) { onMessage(m[0], m[1]); });
    });
}

// STOMP over the plain WebSocket of /websockets: subscribe, then load the line; reconnects when closed.
function connect() {
    loaded = false;
    var ws = new WebSocket((location.protocol === 'https:' ? 'wss://' : 'ws://') + location.host + '/websockets');
    ws.onopen = function () { ws.send('CONNECT\naccept-version:1.2\nhost:' + location.hostname + '\n\n\0'); };
    ws.onmessage = function (e) {
        var frame = e.data, headerEnd = frame.indexOf('\n\n');
        var command = frame.substring(0, frame.indexOf('\n'));
        if (command === 'CONNECTED') {
            ['/topic/status', '/topic/scheme', '/topic/containers/*', '/topic/telemetry'].forEach(function (topic, i) {
                ws.send('SUBSCRIBE\nid:' + i + '\ndestination:' + topic + '\n\n\0');
            });
            loadLine();
        } else if (command === 'MESSAGE') {
            var destination = /\ndestination:([^\n]*)/.exec(frame.substring(0, headerEnd))[1];
            onMessage(destination, JSON.parse(frame.substring(headerEnd + 2, frame.lastIndexOf('\0'))));
        }
    };
    ws.onclose = function () { setTimeout(connect, 5000); };
}

function transportBody() {
    return {transport: +document.getElementById('transport').value};
}

function loadTargets() {
    sb2Get('/op/listMoveTransportTargets?transport=' + transportBody().transport).then(function (answer) {
        var target = document.getElementById('target');
        target.innerHTML = '';
        answer.value.forEach(function (o) { target.add(new Option(o.label, o.value)); });
    });
}

function moveTransport() {
    var body = transportBody();
    body.position = +document.getElementById('target').value;
    if (body.position) sb2Post('/op/moveTransport', body);
}

function transportCommand(url) {
    sb2Post(url, transportBody());
}

connect();
var transportSelect = document.getElementById('transport');
if (transportSelect) {
    transportSelect.onchange = loadTargets;
    loadTargets();
}
</script>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
