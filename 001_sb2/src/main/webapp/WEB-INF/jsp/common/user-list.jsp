<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<h1>Пользователи</h1>
<p><a href="/users/create">Новый пользователь</a></p>
<table>
<tr><th>Логин</th><th>Имя</th><th>Табельный номер</th><th>Должность</th><th>Роли</th><th>Активен</th><th></th></tr>
<c:forEach var="user" items="${userList}">
<tr>
<td><a href="/users/${user.id}/edit">${h.h(user.username)}</a></td>
<td>${h.h(user.fullName)}</td>
<td>${h.h(user.persNumber)}</td>
<td>${h.h(user.position)}</td>
<td><c:forEach var="role" items="${user.roles}" varStatus="s">${s.first ? '' : ', '}${h.h(h.t('role.'.concat(role)))}</c:forEach></td>
<td>${user.enabled ? 'да' : 'нет'}</td>
<td><a href="/users/${user.id}/setPassword">Сменить пароль</a></td>
</tr>
</c:forEach>
</table>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
