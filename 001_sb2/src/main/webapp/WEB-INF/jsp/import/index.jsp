<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<h1>Импорт и экспорт деталей</h1>
<h2>Экспорт в CSV</h2>
<p>Кодировка <input id="exportEncoding" value="UTF-8" size="8">
Разделитель полей <input id="exportFieldDelimiter" value="," size="2">
Десятичный разделитель <input id="exportNumberDelimiter" value="." size="2">
<button onclick="download()">Скачать</button></p>
<h2>Импорт из CSV</h2>
<form id="upload">
<p><input type="file" name="file" required>
Кодировка <input name="encoding" value="UTF-8" size="8">
Разделитель полей <input name="fieldDelimiter" value="," size="2">
Десятичный разделитель <input name="numberDelimiter" value="." size="2">
<button>Загрузить</button></p>
</form>
<h2>Загруженные файлы</h2>
<table>
<thead><tr><th>Дата</th><th>Файл</th><th>Состояние</th><th>Создать</th><th>Обновить</th><th>Без изменений</th><th>Неполные</th><th>Пропущены</th></tr></thead>
<tbody>
<c:forEach var="s" items="${importDetailList}">
<tr><td><a href="/import/details/${s.uuid}">${h.dateTimeString(s.date, pageContext.response.locale)}</a></td><td>${h.h(s.file)}</td>
<td>${s.error != null ? 'ошибка' : s.migrated ? 'перенесён' : s.migrating ? 'переносится' : s.resolving ? 'разбирается' : 'разобран'}</td>
<td>${s.createCount}</td><td>${s.updateCount}</td><td>${s.foundCount}</td><td>${s.incompleteCount}</td><td>${s.ignoreCount}</td></tr>
</c:forEach>
</tbody>
</table>
<script>
function download() {
    var body = {encoding: document.getElementById('exportEncoding').value, fieldDelimiter: document.getElementById('exportFieldDelimiter').value,
        numberDelimiter: document.getElementById('exportNumberDelimiter').value};
    fetch('/import/downloadDetailsCsv', {method: 'POST', headers: sb2Headers(), body: JSON.stringify(body)})
        .then(function (r) { return r.blob(); })
        .then(function (blob) {
            var a = document.createElement('a');
            a.href = URL.createObjectURL(blob);
            a.download = 'details.csv';
            a.click();
        });
}
document.getElementById('upload').onsubmit = function (e) {
    e.preventDefault();
    var headers = {'Accept': 'application/json'};
    headers[document.querySelector('meta[name=_csrf_header]').content] = document.querySelector('meta[name=_csrf]').content;
    fetch('/import/addDetailsCsv', {method: 'POST', headers: headers, body: new FormData(this)})
        .then(function (r) { return r.json(); })
        .then(function (answer) {
            if (answer.status === 'ok') location.href = '/import/details/' + answer.value;
            else alert(answer.message);
        });
};
<c:if test="${importPending}">setTimeout(function () { location.reload(); }, 2000);</c:if>
</script>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
