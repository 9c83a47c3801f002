<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<h1>Удалить транспорт ${form.type} ${form.number}?</h1>
<p>Позиции: ${form.min} – ${form.max}</p>
<form method="post">
<input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
<p><button>Удалить</button> <a href="/transports">Отмена</a></p>
</form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
