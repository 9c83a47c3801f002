<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<h1>${newInstance ? 'Новый транспорт' : 'Транспорт'}</h1>
<c:forEach var="e" items="${formErrors.globalErrors}"><p class="error"><spring:message message="${e}"/></p></c:forEach>
<form method="post">
<input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
<p><label>Тип <select name="type">
<c:forEach var="t" items="${transportTypes}"><option value="${t}" ${form.type == t ? 'selected' : ''}>${t}</option></c:forEach>
</select></label>
<c:forEach var="e" items="${formErrors.getFieldErrors('type')}"> <span class="error"><spring:message message="${e}"/></span></c:forEach></p>
<p><label>Номер <input name="number" value="${form.number}"></label>
<c:forEach var="e" items="${formErrors.getFieldErrors('number')}"> <span class="error"><spring:message message="${e}"/></span></c:forEach></p>
<p><label><input type="checkbox" name="enabled" value="true" ${form.enabled ? 'checked' : ''}> Включён</label><input type="hidden" name="_enabled" value="on"></p>
<p><label>Мин. позиция <select name="min"><option value=""></option>
<c:forEach var="p" items="${positions}"><option value="${p.id}" ${form.min == p.id ? 'selected' : ''}>${p.id} (линия ${p.line})</option></c:forEach>
</select></label>
<c:forEach var="e" items="${formErrors.getFieldErrors('min')}"> <span class="error"><spring:message message="${e}"/></span></c:forEach></p>
<p><label>Макс. позиция <select name="max"><option value=""></option>
<c:forEach var="p" items="${positions}"><option value="${p.id}" ${form.max == p.id ? 'selected' : ''}>${p.id} (линия ${p.line})</option></c:forEach>
</select></label>
<c:forEach var="e" items="${formErrors.getFieldErrors('max')}"> <span class="error"><spring:message message="${e}"/></span></c:forEach></p>
<p><button>Сохранить</button> <a href="/transports">Отмена</a></p>
</form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
