<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<c:set var="isAdmin" value="${h.getRolesFromPrincipal(pageContext.request.userPrincipal).contains('admin')}"/>
<h1>Детали</h1>
<c:if test="${isAdmin}"><p><a href="/details/create">Добавить деталь</a></p></c:if>
<p><input id="search" placeholder="Поиск"> <button onclick="load(0)">Найти</button></p>
<table>
<thead><tr><th>Обозначение</th><th>Наименование</th><th>Материал</th><th>Площадь, м2</th><th>Масса</th><th>Покрытия</th><th></th></tr></thead>
<tbody id="rows"></tbody>
</table>
<p><button id="prev">&lt;</button> <span id="pageInfo"></span> <button id="next">&gt;</button></p>
<script>
var isAdmin = ${isAdmin}, limit = 20, offset = 0;
function load(newOffset) {
    offset = newOffset;
    sb2Get('/details/listPage?search=' + encodeURIComponent(document.getElementById('search').value) + '&offset=' + offset + '&limit=' + limit)
        .then(function (page) {
            document.getElementById('rows').innerHTML = page.content.map(function (d) {
                return '<tr><td>' + text(d.code) + '</td><td>' + text(d.name) + '</td><td>' + text(d.material) + '</td><td>' + text(d.area)
                    + '</td><td>' + text(d.weight) + '</td><td>' + d.coatings.map(function (c) { return text(c.code); }).join(', ') + '</td><td>'
                    + (isAdmin ? '<a href="/details/' + d.id + '/edit">изменить</a> <button onclick="removeDetail(' + d.id + ')">удалить</button>' : '')
                    + '</td></tr>';
            }).join('');
            sb2ShowPage(page, offset);
        });
}
function removeDetail(id) {
    if (confirm('Удалить деталь?')) sb2Post('/details/' + id + '/delete', {}).then(function () { load(offset); });
}
document.getElementById('prev').onclick = function () { load(Math.max(0, offset - limit)); };
document.getElementById('next').onclick = function () { load(offset + limit); };
document.getElementById('search').onkeydown = function (e) { if (e.key === 'Enter') load(0); };
load(0);
</script>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
