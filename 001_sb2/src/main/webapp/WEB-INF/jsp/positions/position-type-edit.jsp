<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<h1>${newInstance ? 'Новый тип позиции' : 'Тип позиции'}</h1>
<c:forEach var="e" items="${formErrors.globalErrors}"><p class="error"><spring:message message="${e}"/></p></c:forEach>
<form method="post">
<input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
<p><label>Название <input name="name" value="${h.h(form.name)}"></label>
<c:forEach var="e" items="${formErrors.getFieldErrors('name')}"> <span class="error"><spring:message message="${e}"/></span></c:forEach></p>
<p><label>Краткое название <input name="shortTitle" value="${h.h(form.shortTitle)}"></label></p>
<p><label>Код покрытия <input name="coatingCode" value="${h.h(form.coatingCode)}"></label></p>
<p><label>Макс. ток <input name="maxCurrent" value="${form.maxCurrent}"></label>
<c:forEach var="e" items="${formErrors.getFieldErrors('maxCurrent')}"> <span class="error"><spring:message message="${e}"/></span></c:forEach></p>
<p><label>Шаблон <input name="visualTemplate" value="${h.h(form.visualTemplate)}" list="visualTemplates"></label>
<c:forEach var="e" items="${formErrors.getFieldErrors('visualTemplate')}"> <span class="error"><spring:message message="${e}"/></span></c:forEach></p>
<datalist id="visualTemplates"><c:forEach var="t" items="${visualTemplates}"><option value="${h.h(t.value)}">${h.h(t.label)}</option></c:forEach></datalist>
<%-- Rows with an empty value or speed are dropped on save, so clearing a row deletes it and the empty row adds one. --%>
<c:forEach var="kind" items="suspensionCurrentDensity,cylinderCurrentDensity">
<h2>${kind == 'suspensionCurrentDensity' ? 'Плотности тока: подвеска' : 'Плотности тока: барабан'}</h2>
<table>
<tr><th>Плотность тока</th><th>Скорость роста слоя</th></tr>
<c:forEach var="d" items="${form[kind]}" varStatus="s">
<tr><td><input type="hidden" name="${kind}[${s.index}].id" value="${d.id}"><input name="${kind}[${s.index}].value" value="${d.value}"></td>
<td><input name="${kind}[${s.index}].speed" value="${d.speed}"></td></tr>
</c:forEach>
<tr><td><input type="hidden" name="${kind}[${fn:length(form[kind])}].id" value="0"><input name="${kind}[${fn:length(form[kind])}].value"></td>
<td><input name="${kind}[${fn:length(form[kind])}].speed"></td></tr>
</table>
</c:forEach>
<p><button>Сохранить</button> <a href="/positionTypes">Отмена</a></p>
</form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
