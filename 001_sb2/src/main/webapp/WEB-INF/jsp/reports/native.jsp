<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<h1>Отчёты по запросам</h1>
<p><a href="/reports">Отчёты по контейнерам</a></p>
<ul>
<c:forEach var="item" items="${reportList}">
<li><a href="/reports/native/${h.h(item.id)}">${h.h(item.title)}</a><c:if test="${item.error != null}"> <span class="error">${h.h(item.error)}</span></c:if></li>
</c:forEach>
</ul>
<c:if test="${report != null}">
<h2>${h.h(report.title)}</h2>
<c:if test="${report.formConfigError != null}"><p class="error">${h.h(report.formConfigError)}</p></c:if>
<c:if test="${report.valid}">
<form method="get" action="/reports/native/execute">
<input type="hidden" name="report" value="${h.h(report.id)}">
<c:forEach var="parameter" items="${report.parameters}">
<p><label>${h.h(parameter.title != null ? parameter.title : parameter.name)}${parameter.required ? ' *' : ''}
<input name="fp.${h.h(parameter.name)}" value="${h.h(parameter.value)}" type="${parameter.type == 'date' ? 'date' : 'text'}"></label>
<c:if test="${parameter.error != null}"><span class="error">${h.h(parameter.error)}</span></c:if></p>
</c:forEach>
<p><button>Выполнить</button></p>
</form>
</c:if>
</c:if>
<h2>Выполнения</h2>
<table>
<tr><th>Начато</th><th>Отчёт</th><th>Пользователь</th><th>Состояние</th><th>Строк</th><th>Ошибка</th></tr>
<c:forEach var="execution" items="${reportExecutions}">
<tr><td><a href="/reports/native/result/${execution.id}">${h.dateTimeString(execution.initiated, pageContext.response.locale)}</a></td>
<td>${h.h(execution.title)}</td><td>${h.h(execution.userName)}</td><td>${execution.status}</td><td>${execution.count}</td><td>${h.h(execution.error)}</td></tr>
</c:forEach>
</table>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
