<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<h1>Удалить блок ${h.h(form.code)}?</h1>
<p>${form.type}: ${h.h(form.title)}</p>
<%-- Posts back to /content/{code}/delete. --%>
<form method="post">
<input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
<c:forEach var="error" items="${formErrors.globalErrors}"><p class="error">${h.h(h.t(error.code) != error.code ? h.t(error.code) : error.defaultMessage)}</p></c:forEach>
<p><button>Удалить</button> <a href="/content">Отмена</a></p>
</form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
