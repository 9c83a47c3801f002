<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<h1>Удаление покрытия</h1>
<p>Удалить покрытие ${h.h(form.code)}? Связи с деталями будут сняты.</p>
<form method="post" action="/coatings/${entityId}/delete">
<input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
<p><button>Удалить</button> <a href="/coatings">Отмена</a></p>
</form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
