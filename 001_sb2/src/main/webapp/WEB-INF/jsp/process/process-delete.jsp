<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<h1>Удалить процесс «${h.h(form.name)}» (${h.h(form.code)})?</h1>
<p>Действий: ${fn:length(form.actions)}</p>
<c:if test="${not empty form.processCoatings}">
<p>Будут удалены покрытия процесса, их детали останутся без этих покрытий:</p>
<table>
<tr><th>Покрытие</th><th>Деталей</th></tr>
<c:forEach var="c" items="${form.processCoatings}"><tr><td>${h.h(c.coating.code)}</td><td>${c.details}</td></tr></c:forEach>
</table>
</c:if>
<form method="post">
<input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
<p><button>Удалить</button> <a href="/processes">Отмена</a></p>
</form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
