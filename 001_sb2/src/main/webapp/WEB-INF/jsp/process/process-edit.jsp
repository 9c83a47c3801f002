<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<h1>${newInstance ? 'Новый процесс' : 'Процесс'}</h1>
<c:forEach var="e" items="${formErrors.globalErrors}"><p class="error"><spring:message message="${e}"/></p></c:forEach>
<form method="post">
<input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
<p><label>Название <input name="name" value="${h.h(form.name)}"></label>
<c:forEach var="e" items="${formErrors.getFieldErrors('name')}"> <span class="error"><spring:message message="${e}"/></span></c:forEach></p>
<p><label>Код <input name="code" value="${h.h(form.code)}"></label></p>
<p><label>Контейнер <select name="containerType"><option value=""></option>
<c:forEach var="t" items="${containerTypes}"><option value="${t}" ${form.containerType == t ? 'selected' : ''}>${h.h(containerTypeNamer.name(t))}</option></c:forEach>
</select></label></p>
<p><label><input type="checkbox" name="deleted" value="true" ${form.deleted ? 'checked' : ''}> Удалён</label><input type="hidden" name="_deleted" value="on"></p>
<h2>Действия</h2>
<%-- The last row is the template for new rows: its id -1 makes the server drop it. Rows added from it post id 0. --%>
<table id="actions">
<tr><th>Порядок</th><th>Тип позиции</th><th>Профиль выпрямителя</th><th>Мин. плотность тока</th><th>Макс. плотность тока</th><th>Мин. время</th><th>Макс. время</th><th>Время стекания</th><th></th><th></th></tr>
<c:forEach var="a" items="${form.actions}" varStatus="s">
<c:if test="${!a.phantom}">
<c:set var="n" value="actions[${s.index}]"/>
<c:set var="current" value="${a.isPositionTypeWithMaxCurrent(positionTypes)}"/>
<tr>
<td><input type="hidden" name="${n}.id" value="${a.id}"><input name="${n}.order" value="${a.order}" size="3"></td>
<td><select name="${n}.positionType" onchange="showCurrentInputs(this)"><option value=""></option>
<c:forEach var="t" items="${positionTypes}"><option value="${t.id}" data-current="${t.hasMaxCurrent}" ${t.selectable ? '' : 'disabled'} ${a.positionType == t.id ? 'selected' : ''}>${h.h(t.name)}</option></c:forEach>
</select></td>
<td class="current" ${current ? '' : 'style="visibility: hidden"'}><select name="${n}.rectifierProfile"><option value=""></option>
<c:forEach var="r" items="${rectifierProfiles}"><option value="${r.id}" ${a.rectifierProfile == r.id ? 'selected' : ''}>${h.h(r.name)}</option></c:forEach>
</select></td>
<td class="current" ${current ? '' : 'style="visibility: hidden"'}><input name="${n}.minCurrentDensity" value="${a.minCurrentDensity}" size="5"></td>
<td class="current" ${current ? '' : 'style="visibility: hidden"'}><input name="${n}.maxCurrentDensity" value="${a.maxCurrentDensity}" size="5"></td>
<td><input name="${n}.minDuration" value="${a.minDuration}" size="5"></td>
<td><input name="${n}.maxDuration" value="${a.maxDuration}" size="5"></td>
<td><input name="${n}.runoffTime" value="${a.runoffTime}" size="5"></td>
<td><button type="button" onclick="this.closest('tr').remove()">Удалить</button></td>
<td><c:forEach var="e" items="${formErrors.getFieldErrors(n += '.*')}"><span class="error"><spring:message message="${e}"/></span> </c:forEach></td>
</tr>
</c:if>
</c:forEach>
<c:set var="n" value="actions[${fn:length(form.actions)}]"/>
<tr id="actionTemplate" hidden>
<td><input type="hidden" name="${n}.id" value="-1"><input name="${n}.order" value="0" size="3"></td>
<td><select name="${n}.positionType" onchange="showCurrentInputs(this)"><option value=""></option>
<c:forEach var="t" items="${positionTypes}"><option value="${t.id}" data-current="${t.hasMaxCurrent}" ${t.selectable ? '' : 'disabled'}>${h.h(t.name)}</option></c:forEach>
</select></td>
<td class="current" style="visibility: hidden"><select name="${n}.rectifierProfile"><option value=""></option>
<c:forEach var="r" items="${rectifierProfiles}"><option value="${r.id}">${h.h(r.name)}</option></c:forEach>
</select></td>
<td class="current" style="visibility: hidden"><input name="${n}.minCurrentDensity" size="5"></td>
<td class="current" style="visibility: hidden"><input name="${n}.maxCurrentDensity" size="5"></td>
<td><input name="${n}.minDuration" size="5"></td>
<td><input name="${n}.maxDuration" size="5"></td>
<td><input name="${n}.runoffTime" value="0" size="5"></td>
<td><button type="button" onclick="this.closest('tr').remove()">Удалить</button></td>
<td></td>
</tr>
</table>
<p><button type="button" onclick="addAction()">Добавить действие</button></p>
<p><button>Сохранить</button> <a href="/processes">Отмена</a></p>
</form>
<script>
// New rows take indices after the template's; the gaps that removed rows leave are bound as
// phantom rows, which the server drops.
var nextActionIndex = ${fn:length(form.actions) + 1};

function addAction() {
    var template = document.getElementById('actionTemplate');
    var row = template.cloneNode(true);
    row.removeAttribute('id');
    row.hidden = false;
    row.querySelectorAll('[name]').forEach(function (input) {
        input.name = input.name.replace(/^actions\[\d+\]/, 'actions[' + nextActionIndex + ']');
    });
    row.querySelector('[name$=".id"]').value = 0;
    row.querySelector('[name$=".order"]').value = template.parentNode.rows.length - 1;
    nextActionIndex++;
    template.parentNode.insertBefore(row, template);
}

// Rectifier profile and current densities apply only to position types with a current source.
function showCurrentInputs(select) {
    var option = select.options[select.selectedIndex];
    select.closest('tr').querySelectorAll('.current').forEach(function (cell) {
        cell.style.visibility = option.dataset.current === 'true' ? '' : 'hidden';
    });
}
</script>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
