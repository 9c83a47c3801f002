<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<h1>Схема линии</h1>
<p>Позиций: ${fn:length(schemaPlayerData.positions)}, транспорта: ${fn:length(schemaPlayerData.transports)}.
<c:if test="${schemaSvg == null}">Схема не сохранена.</c:if></p>
<p>
<label><input type="checkbox" id="wrapLine" ${h.applicationProperties.wrapLine ? 'checked' : ''}> Переносить линию</label>
<button type="button" onclick="generateSchema()">Сгенерировать</button>
<button type="button" onclick="saveSchema()">Сохранить</button>
<span id="saved" class="success"></span>
</p>
<div id="preview">${schemaSvg}</div>
<p><textarea id="svg" rows="15" cols="120" oninput="showSchema()">${h.h(schemaSvg)}</textarea></p>
<script>
function showSchema() {
    document.getElementById('preview').innerHTML = document.getElementById('svg').value;
    document.getElementById('saved').textContent = '';
}

function generateSchema() {
    sb2Get('/schema/generate?wrapLine=' + document.getElementById('wrapLine').checked).then(function (answer) {
        if (answer.status === 'error') { alert(answer.message); return; }
        document.getElementById('svg').value = answer.value.svg;
        showSchema();
    });
}

// The SVG text is the request body as it is.
function saveSchema() {
    var headers = sb2Headers();
    headers['Content-Type'] = 'image/svg+xml';
    fetch('/schema/save', {method: 'POST', headers: headers, body: document.getElementById('svg').value})
        .then(function (r) { return r.json(); })
        .then(function (answer) {
            if (answer.status === 'error') alert(answer.message);
            else document.getElementById('saved').textContent = 'Сохранено';
        });
}
</script>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
