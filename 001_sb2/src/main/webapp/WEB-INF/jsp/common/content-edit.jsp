<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<h1>${newInstance ? 'Новый блок' : 'Блок '.concat(h.h(form.code))}</h1>
<%-- Posts back to /content/create or /content/{code}/edit; on edit the code comes from the address. --%>
<form method="post">
<input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
<table>
<tr><th>Код</th><td><c:choose><c:when test="${newInstance}"><input name="code" value="${h.h(form.code)}"></c:when><c:otherwise>${h.h(form.code)}</c:otherwise></c:choose>
<c:forEach var="error" items="${formErrors.getFieldErrors('code')}"><span class="error">${h.h(h.t(error.code) != error.code ? h.t(error.code) : error.defaultMessage)}</span></c:forEach></td></tr>
<tr><th>Тип</th><td><select name="type"><c:forEach var="type" items="${contentBlockTypes}"><option ${type == form.type ? 'selected' : ''}>${type}</option></c:forEach></select>
<c:forEach var="error" items="${formErrors.getFieldErrors('type')}"><span class="error">${h.h(h.t(error.code) != error.code ? h.t(error.code) : error.defaultMessage)}</span></c:forEach></td></tr>
<tr><th>Название</th><td><input name="title" value="${h.h(form.title)}" size="60"></td></tr>
<tr><th>Содержимое</th><td><textarea name="body" rows="25" cols="100">${h.h(form.body)}</textarea></td></tr>
</table>
<p><button>Сохранить</button> <a href="/content">Отмена</a></p>
</form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
