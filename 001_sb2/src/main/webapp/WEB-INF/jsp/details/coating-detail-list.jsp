<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<h1>Детали с покрытием ${h.h(coating.code)}</h1>
<p>Процесс: ${h.h(coating.process.code)} ${h.h(coating.process.name)}. <a href="/coatings/${coating.id}/edit">Покрытие</a> <a href="/coatings">К списку</a></p>
<table>
<thead><tr><th>Обозначение</th><th>Наименование</th><th>Покрытия</th><th></th></tr></thead>
<tbody id="rows"></tbody>
</table>
<p><button id="prev">&lt;</button> <span id="pageInfo"></span> <button id="next">&gt;</button></p>
<h2>Добавить деталь</h2>
<p><input id="search" placeholder="Обозначение или наименование"> <button onclick="searchDetails()">Найти</button></p>
<ul id="options"></ul>
<script>
var coatingId = ${coating.id}, limit = 20, offset = 0;
function load(newOffset) {
    offset = newOffset;
    sb2Get('/coatings/' + coatingId + '/detailsPage?offset=' + offset + '&limit=' + limit).then(function (page) {
        document.getElementById('rows').innerHTML = page.content.map(function (d) {
            return '<tr><td>' + text(d.code) + '</td><td>' + text(d.name) + '</td><td>' + d.coatings.map(function (c) { return text(c.code); }).join(', ')
                + '</td><td><button onclick="link(\'removeDetail\', ' + d.id + ')">убрать</button></td></tr>';
        }).join('');
        sb2ShowPage(page, offset);
    });
}
function link(action, detail) {
    sb2Post('/coatings/' + coatingId + '/' + action + '?detail=' + detail, {}).then(function () { load(offset); });
}
function searchDetails() {
    sb2Get('/op/searchDetails?searchText=' + encodeURIComponent(document.getElementById('search').value)).then(function (answer) {
        document.getElementById('options').innerHTML = answer.value.content.map(function (d) {
            return '<li>' + text(d.code) + ' ' + text(d.name) + ' <button onclick="link(\'addDetail\', ' + d.id + ')">добавить</button></li>';
        }).join('');
    });
}
document.getElementById('prev').onclick = function () { load(Math.max(0, offset - limit)); };
document.getElementById('next').onclick = function () { load(offset + limit); };
document.getElementById('search').onkeydown = function (e) { if (e.key === 'Enter') searchDetails(); };
load(0);
</script>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
