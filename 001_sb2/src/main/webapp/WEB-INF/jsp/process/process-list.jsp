<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<h1>Процессы</h1>
<p><a href="/processes/create">Добавить процесс</a></p>
<form method="get" action="/processes"><input name="search" value="${h.h(search)}"> <button>Найти</button></form>
<table>
<tr><th>Код</th><th>Название</th><th>Контейнер</th><th>Удалён</th><th>Действий</th><th></th></tr>
<c:forEach var="p" items="${list.content}">
<tr>
<td>${h.h(p.code)}</td><td>${h.h(p.name)}</td><td>${h.h(containerTypeNamer.name(p.containerType))}</td><td>${p.deleted ? 'да' : ''}</td><td>${p.actionsCount}</td>
<td><a href="/processes/${p.id}/edit">Изменить</a> <a href="/processes/${p.id}/delete">Удалить</a></td>
</tr>
</c:forEach>
</table>
<c:url var="previous" value="/processes"><c:param name="search" value="${search}"/><c:param name="page" value="${list.number - 1}"/></c:url>
<c:url var="next" value="/processes"><c:param name="search" value="${search}"/><c:param name="page" value="${list.number + 1}"/></c:url>
<p><c:if test="${!list.first}"><a href="${previous}">Назад</a></c:if>
Страница ${list.number + 1} из ${list.totalPages}
<c:if test="${!list.last}"><a href="${next}">Дальше</a></c:if></p>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
