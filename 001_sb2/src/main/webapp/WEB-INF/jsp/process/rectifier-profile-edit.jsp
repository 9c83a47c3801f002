<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<h1>${newInstance ? 'Новый профиль выпрямителя' : 'Профиль выпрямителя'}</h1>
<c:forEach var="e" items="${formErrors.globalErrors}"><p class="error"><spring:message message="${e}"/></p></c:forEach>
<form method="post">
<input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
<p><label>Название <input name="name" value="${h.h(form.name)}"></label>
<c:forEach var="e" items="${formErrors.getFieldErrors('name')}"> <span class="error"><spring:message message="${e}"/></span></c:forEach></p>
<p><label>Тип <select name="type"><option value=""></option>
<c:forEach var="t" items="${profileTypes}"><option value="${t}" ${form.type == t ? 'selected' : ''}>${t}</option></c:forEach>
</select></label>
<c:forEach var="e" items="${formErrors.getFieldErrors('type')}"> <span class="error"><spring:message message="${e}"/></span></c:forEach></p>
<p><label>Номер программы (BUILT_IN) <input name="programNumber" value="${form.programNumber}"></label>
<c:forEach var="e" items="${formErrors.getFieldErrors('programNumber')}"> <span class="error"><spring:message message="${e}"/></span></c:forEach></p>
<%-- Points of a CURRENT or VOLTAGE profile. Rows left empty are dropped on save; the empty rows below add points. --%>
<h2>Точки (CURRENT, VOLTAGE)</h2>
<c:forEach var="e" items="${formErrors.getFieldErrors('timePoints')}"><p class="error"><spring:message message="${e}"/></p></c:forEach>
<table>
<tr><th>Интервал</th><th>Значение</th><th>Цикл отсюда</th><th></th></tr>
<c:forEach var="i" begin="0" end="${fn:length(form.timePoints) + 4}">
<c:set var="p" value="${i < fn:length(form.timePoints) ? form.timePoints[i] : null}"/>
<tr>
<td><input name="timePoints[${i}].interval" value="${p.interval}"></td>
<td><input name="timePoints[${i}].value" value="${p.value}"></td>
<td><input type="checkbox" name="timePoints[${i}].cycle" value="true" ${p.cycle ? 'checked' : ''}><input type="hidden" name="_timePoints[${i}].cycle" value="on"></td>
<td><c:forEach var="e" items="${formErrors.getFieldErrors('timePoints['+= i += '].*')}"><span class="error"><spring:message message="${e}"/></span> </c:forEach></td>
</tr>
</c:forEach>
</table>
<p><button>Сохранить</button> <a href="/rectifierProfiles">Отмена</a></p>
</form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
