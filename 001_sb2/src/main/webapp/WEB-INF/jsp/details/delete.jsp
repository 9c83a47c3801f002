<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<h1>Удаление детали</h1>
<p>Удалить деталь ${h.h(form.code)} ${h.h(form.name)}?</p>
<form method="post">
<input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
<p><button>Удалить</button> <a href="/details">Отмена</a></p>
</form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
