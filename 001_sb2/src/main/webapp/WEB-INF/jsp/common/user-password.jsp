<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<h1>Смена пароля</h1>
<%-- Posts back to /users/{id}/setPassword. --%>
<form method="post">
<input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
<p><label>Новый пароль <input type="password" name="password"></label>
<c:forEach var="error" items="${formErrors.getFieldErrors('password')}"><span class="error">${h.h(h.t(error.code) != error.code ? h.t(error.code) : error.defaultMessage)}</span></c:forEach></p>
<p><button>Сохранить</button> <a href="/users">Отмена</a></p>
</form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
