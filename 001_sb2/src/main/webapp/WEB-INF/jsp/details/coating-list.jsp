<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<c:set var="isAdmin" value="${h.getRolesFromPrincipal(pageContext.request.userPrincipal).contains('admin')}"/>
<h1>Покрытия</h1>
<c:if test="${isAdmin}"><p><a href="/coatings/create">Добавить покрытие</a></p></c:if>
<p><input id="search" placeholder="Код покрытия"> <button onclick="load(0)">Найти</button></p>
<table>
<thead><tr><th>Код</th><th>Процесс</th><th>Толщины</th><th>Деталей</th><th></th></tr></thead>
<tbody id="rows"></tbody>
</table>
<p><button id="prev">&lt;</button> <span id="pageInfo"></span> <button id="next">&gt;</button></p>
<script>
var isAdmin = ${isAdmin}, limit = 20, offset = 0;
function load(newOffset) {
    offset = newOffset;
    sb2Get('/coatings/listPage?search=' + encodeURIComponent(document.getElementById('search').value) + '&offset=' + offset + '&limit=' + limit)
        .then(function (page) {
            document.getElementById('rows').innerHTML = page.content.map(function (c) {
                return '<tr><td>' + text(c.code) + '</td><td>' + text(c.processCode) + ' ' + text(c.processName) + '</td><td>' + text((c.thicknesses || []).join(', '))
                    + '</td><td>' + c.detailCount + '</td><td>'
                    + (isAdmin ? '<a href="/coatings/' + c.id + '/edit">изменить</a> <a href="/coatings/' + c.id + '/details">детали</a> <a href="/coatings/' + c.id + '/delete">удалить</a>' : '')
                    + '</td></tr>';
            }).join('');
            sb2ShowPage(page, offset);
        });
}
document.getElementById('prev').onclick = function () { load(Math.max(0, offset - limit)); };
document.getElementById('next').onclick = function () { load(offset + limit); };
document.getElementById('search').onkeydown = function (e) { if (e.key === 'Enter') load(0); };
load(0);
</script>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
