<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<h1>Отчёты по контейнерам</h1>
<p><a href="/reports/native">Отчёты по запросам</a></p>
<form id="period">
<label>С <input type="date" name="from"></label>
<label>по <input type="date" name="till"></label>
<button>Показать</button>
<button type="button" id="archive">Скачать архив за период</button>
</form>
<table>
<thead><tr><th>№</th><th>Создан</th><th>Тип контейнера</th><th>Процесс</th><th>Покрытие</th></tr></thead>
<tbody id="reports"></tbody>
</table>
<p><button type="button" id="previous">Назад</button> <span id="pageInfo"></span> <button type="button" id="next">Вперёд</button></p>
<script>
var typeNames = {<c:forEach var="type" items="${containerTypeMap}">'${type.key}': ${h.json(type.value.name)}, </c:forEach>};
var limit = 20, offset = 0, total = 0;

// The period as the server reads it: dd.MM.yyyy from the date fields (yyyy-MM-dd).
function period() {
    var form = document.getElementById('period');
    function ru(value) { return value ? value.split('-').reverse().join('.') : ''; }
    return {from: ru(form.from.value), till: ru(form.till.value)};
}

function load() {
    var p = period();
    sb2Get('/reports/listPage?from=' + p.from + '&till=' + p.till + '&limit=' + limit + '&offset=' + offset).then(function (page) {
        var body = document.getElementById('reports');
        body.innerHTML = '';
        page.content.forEach(function (item) {
            var row = body.insertRow();
            var link = document.createElement('a');
            link.href = '/reports/' + item.id;
            link.textContent = item.id;
            row.insertCell().appendChild(link);
            [item.createDate, typeNames[item.containerType] || item.containerType, item.programProcess, item.programCoating].forEach(function (text) {
                row.insertCell().textContent = text == null ? '' : text;
            });
        });
        total = page.totalElements;
        document.getElementById('pageInfo').textContent = (total === 0 ? 0 : offset + 1) + '–' + (offset + page.content.length) + ' из ' + total;
    });
}

document.getElementById('period').onsubmit = function (event) { event.preventDefault(); offset = 0; load(); };
document.getElementById('previous').onclick = function () { if (offset > 0) { offset -= limit; load(); } };
document.getElementById('next').onclick = function () { if (offset + limit < total) { offset += limit; load(); } };
document.getElementById('archive').onclick = function () {
    var headers = sb2Headers();
    headers['Accept'] = '*/*';
    fetch('/reports/generateArchive', {method: 'POST', headers: headers, body: JSON.stringify(period())}).then(function (response) {
        var name = (response.headers.get('Content-Disposition') || '').split('filename=')[1] || 'reports.zip';
        return response.blob().then(function (blob) {
            var link = document.createElement('a');
            link.href = URL.createObjectURL(blob);
            link.download = name;
            link.click();
        });
    });
};
load();
</script>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
