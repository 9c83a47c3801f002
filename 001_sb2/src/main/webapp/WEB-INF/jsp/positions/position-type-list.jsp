<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<h1>Типы позиций</h1>
<p><a href="/positionTypes/create">Добавить тип</a></p>
<table>
<tr><th>Id</th><th>Название</th><th>Краткое название</th><th>Код покрытия</th><th>Макс. ток</th><th>Шаблон</th><th>Плотности тока: подвеска</th><th>Плотности тока: барабан</th><th></th></tr>
<c:forEach var="t" items="${list}">
<tr>
<td>${t.id}</td><td>${h.h(t.name)}</td><td>${h.h(t.shortTitle)}</td><td>${h.h(t.coatingCode)}</td><td>${t.maxCurrent}</td><td>${h.h(t.visualTemplate)}</td>
<td><c:forEach var="d" items="${t.suspensionCurrentDensity}">${d.value} (${d.speed}) </c:forEach></td>
<td><c:forEach var="d" items="${t.cylinderCurrentDensity}">${d.value} (${d.speed}) </c:forEach></td>
<td><a href="/positionTypes/${t.id}/edit">Изменить</a> <a href="/positionTypes/${t.id}/delete">Удалить</a></td>
</tr>
</c:forEach>
</table>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
