<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<h1>${newUser ? 'Новый пользователь' : 'Пользователь '.concat(h.h(user.username))}</h1>
<%-- The form posts back to its own address: /users/create or /users/{id}/edit. --%>
<form method="post">
<input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
<c:forEach var="error" items="${formErrors.globalErrors}"><p class="error">${h.h(h.t(error.code) != error.code ? h.t(error.code) : error.defaultMessage)}</p></c:forEach>
<table>
<tr><th>Активен</th><td><input type="checkbox" name="enabled" value="true" ${user.enabled ? 'checked' : ''}></td></tr>
<tr><th>Логин</th><td><input name="username" value="${h.h(user.username)}">
<c:forEach var="error" items="${formErrors.getFieldErrors('username')}"><span class="error">${h.h(h.t(error.code) != error.code ? h.t(error.code) : error.defaultMessage)}</span></c:forEach></td></tr>
<c:if test="${newUser}">
<tr><th>Пароль</th><td><input type="password" name="password"></td></tr>
</c:if>
<tr><th>Имя</th><td><input name="fullName" value="${h.h(user.fullName)}"></td></tr>
<tr><th>Табельный номер</th><td><input name="persNumber" value="${h.h(user.persNumber)}"></td></tr>
<tr><th>Должность</th><td><input name="position" value="${h.h(user.position)}"></td></tr>
<tr><th>Роли</th><td><c:forEach var="role" items="${availableRoles}">
<label><input type="checkbox" name="roles" value="${h.h(role)}" ${user.roles.contains(role) ? 'checked' : ''}> ${h.h(h.t('role.'.concat(role)))}</label>
</c:forEach></td></tr>
</table>
<p><button>Сохранить</button> <a href="/users">Отмена</a></p>
</form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
