<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<h1>${newInstance ? 'Новая позиция' : 'Позиция ' += form.id}</h1>
<c:forEach var="e" items="${formErrors.globalErrors}"><p class="error"><spring:message message="${e}"/></p></c:forEach>
<form method="post">
<input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
<c:choose>
<c:when test="${newInstance}"><p><label>Id <input name="id" value="${form.id}"></label>
<c:forEach var="e" items="${formErrors.getFieldErrors('id')}"> <span class="error"><spring:message message="${e}"/></span></c:forEach></p></c:when>
<c:otherwise><input type="hidden" name="id" value="${form.id}"></c:otherwise>
</c:choose>
<p><label>Линия <input name="line" value="${form.line}"></label>
<c:forEach var="e" items="${formErrors.getFieldErrors('line')}"> <span class="error"><spring:message message="${e}"/></span></c:forEach></p>
<p><label>Контейнер <select name="containerType">
<c:forEach var="t" items="${containerTypes}"><option value="${t}" ${form.containerType == t ? 'selected' : ''}>${h.h(containerTypeNamer.name(t))}</option></c:forEach>
</select></label>
<c:forEach var="e" items="${formErrors.getFieldErrors('containerType')}"> <span class="error"><spring:message message="${e}"/></span></c:forEach></p>
<p><label>Тип <select name="type.id">
<c:forEach var="t" items="${positionTypes}"><option value="${t.id}" ${form.type.id == t.id ? 'selected' : ''}>${h.h(t.name)}</option></c:forEach>
</select></label>
<c:forEach var="e" items="${formErrors.getFieldErrors('type')}"> <span class="error"><spring:message message="${e}"/></span></c:forEach></p>
<p><label><input type="checkbox" name="enabled" value="true" ${form.enabled ? 'checked' : ''}> Включена</label><input type="hidden" name="_enabled" value="on"></p>
<p><label>Номер выпрямителя <input name="rectifierNumber" value="${form.rectifierNumber}"></label>
<c:forEach var="e" items="${formErrors.getFieldErrors('rectifierNumber')}"> <span class="error"><spring:message message="${e}"/></span></c:forEach></p>
<p><label>Зона блокировки АО <input name="aoLockZone" value="${form.aoLockZone}"></label>
<c:forEach var="e" items="${formErrors.getFieldErrors('aoLockZone')}"> <span class="error"><spring:message message="${e}"/></span></c:forEach></p>
<p><button>Сохранить</button> <a href="/positions">Отмена</a></p>
</form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
