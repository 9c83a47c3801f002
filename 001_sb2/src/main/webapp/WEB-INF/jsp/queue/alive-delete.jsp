<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<h1>Удалить контейнер ${id}?</h1>
<%@ include file="/WEB-INF/jsp/queue/errors.jspf" %>
<p>${h.h(containerTypeNamer.name(form.type))}<c:if test="${form.position != null}">, позиция ${form.position}</c:if>.
Пустой контейнер удаляется; контейнер в работе снимается с линии и завершается.</p>
<form method="post" action="/queue/alive/${id}/delete">
<input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
<p><button>Удалить</button> <a href="/queue/alive">Отмена</a></p>
</form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
