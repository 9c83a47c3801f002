<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<p><a href="/reports/native">Отчёты по запросам</a></p>
<h1>${h.h(status.title)}</h1>
<p>Состояние: <span id="status">${status.status}</span>, начато ${h.dateTimeString(status.initiated, pageContext.response.locale)}<c:if test="${status.finished != null}">, закончено ${h.dateTimeString(status.finished, pageContext.response.locale)}</c:if></p>
<c:if test="${status.error != null}"><p class="error">${h.h(status.error)}</p></c:if>
<c:if test="${rows == null && status.status != 'ERROR'}"><script>setTimeout(function () { location.reload(); }, 2000);</script></c:if>
<c:if test="${rows != null}">
<p>Строк: ${rows.totalElements}<c:if test="${rows.totalElements > fn:length(rows.content)}">, показаны первые ${fn:length(rows.content)}</c:if></p>
<table>
<tr><c:forEach var="column" items="${schema}"><th>${h.h(column.first)}</th></c:forEach></tr>
<c:forEach var="row" items="${rows.content}">
<tr><c:forEach var="cell" items="${row}"><td><c:out value="${cell}"/></td></c:forEach></tr>
</c:forEach>
</table>
</c:if>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
