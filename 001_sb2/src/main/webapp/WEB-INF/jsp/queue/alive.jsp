<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<%@ include file="/WEB-INF/jsp/queue/tabs.jspf" %>
<p><a href="/queue/alive/create">Новый пустой контейнер</a></p>
<table>
<tr><th>№</th><th>Состояние</th><th>Тип</th><th>Позиция</th><c:if test="${showCreateDate}"><th>Создан</th></c:if><th></th></tr>
<c:forEach var="item" items="${list.content}">
<tr><td><a href="/queue/${item.id}">${item.id}</a></td><td>${item.state}</td><td>${h.h(containerTypeNamer.name(item.type))}</td><td>${item.position}</td>
<c:if test="${showCreateDate}"><td>${item.createDate}</td></c:if>
<td><a href="/queue/alive/${item.id}/edit">изменить</a> <a href="/queue/alive/${item.id}/delete">удалить</a></td></tr>
</c:forEach>
</table>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
