<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<h1>Профили выпрямителей</h1>
<p><a href="/rectifierProfiles/create">Добавить профиль</a></p>
<table>
<tr><th>Id</th><th>Название</th><th>Тип</th><th>Программа</th><th>Интервалы</th><th>Значения</th><th>Цикл с шага</th><th></th></tr>
<c:forEach var="r" items="${list}">
<tr>
<td>${r.id}</td><td>${h.h(r.name)}</td><td>${r.type}</td><td>${r.programNumber}</td>
<td><c:forEach var="v" items="${r.timeIntervals}">${v} </c:forEach></td><td><c:forEach var="v" items="${r.values}">${v} </c:forEach></td><td>${r.cycledStep}</td>
<td><a href="/rectifierProfiles/${r.id}/edit">Изменить</a> <a href="/rectifierProfiles/${r.id}/delete">Удалить</a></td>
</tr>
</c:forEach>
</table>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
