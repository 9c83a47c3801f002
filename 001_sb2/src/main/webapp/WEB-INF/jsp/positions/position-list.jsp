<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<h1>Позиции</h1>
<p><a href="/positions/create">Добавить позицию</a></p>
<table>
<tr><th>Id</th><th>Линия</th><th>Включена</th><th>Контейнер</th><th>Тип</th><th>Выпрямитель</th><th>Зона блокировки АО</th><th></th></tr>
<c:forEach var="p" items="${list}">
<tr>
<td>${p.id}</td><td>${p.line}</td>
<td><input type="checkbox" ${p.enabled ? 'checked' : ''} onchange="sb2Post('/positions/${p.id}/switchEnabled', this.checked)"></td>
<td>${h.h(containerTypeNamer.name(p.containerType))}</td><td>${h.h(p.type.name)}</td><td>${p.rectifierNumber}</td><td>${p.aoLockZone}</td>
<td><a href="/positions/${p.id}/edit">Изменить</a> <a href="/positions/${p.id}/delete">Удалить</a></td>
</tr>
</c:forEach>
</table>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
