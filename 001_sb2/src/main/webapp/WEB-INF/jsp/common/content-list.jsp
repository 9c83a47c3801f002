<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<h1>Блоки</h1>
<p><a href="/content/create">Новый блок</a></p>
<table>
<tr><th>Код</th><th>Тип</th><th>Название</th><th></th></tr>
<c:forEach var="block" items="${list}">
<tr>
<td><a href="/content/${h.h(block.code)}/edit">${h.h(block.code)}</a></td>
<td>${block.type}</td>
<td>${h.h(block.title)}</td>
<td><c:if test="${block.type == 'svg'}"><a href="/content/${h.h(block.code)}.svg">SVG</a> </c:if><a href="/content/${h.h(block.code)}/delete">Удалить</a></td>
</tr>
</c:forEach>
</table>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
