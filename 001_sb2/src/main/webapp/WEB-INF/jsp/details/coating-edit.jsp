<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<h1>${newInstance ? 'Новое покрытие' : 'Покрытие'}</h1>
<c:forEach var="error" items="${formErrors.allErrors}"><p class="error">${error.field == null ? '' : error.field.concat(': ')}<spring:message message="${error}"/></p></c:forEach>
<form method="post">
<input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
<table>
<tr><th>Код</th><td><input name="code" value="${h.h(form.code)}"></td></tr>
<tr><th>Процесс</th><td><select name="process" id="process" onchange="loadLayers()">
<option value="">—</option>
<c:if test="${form.processValue != null}"><option value="${form.processValue.id}" selected>${h.h(form.processValue.code)} ${h.h(form.processValue.name)}</option></c:if>
</select></td></tr>
<tr><th>Шаблон кода</th><td id="codePattern">${h.h(form.codePattern)}</td></tr>
<tbody id="layers">
<c:forEach var="layer" items="${form.thickness}" varStatus="s">
<tr><th>${h.h(layer.position)} ${h.h(layer.coatingCode)}</th><td><input name="thickness[${s.index}].value" value="${layer.value}"> мкм</td></tr>
</c:forEach>
</tbody>
</table>
<p><button>Сохранить</button> <a href="/coatings">К списку</a>
<c:if test="${!newInstance}"> <a href="/coatings/${entityId}/details">Детали</a> <a href="/coatings/${entityId}/delete">Удалить</a></c:if></p>
</form>
<script>
var select = document.getElementById('process'), current = select.value;
sb2Get('/queue/op/selectProcesses?search=&offset=0&limit=1000').then(function (answer) {
    answer.value.content.forEach(function (p) {
        if (String(p.id) !== current) select.add(new Option(p.code + ' ' + p.name, p.id));
    });
});
// A new process brings its own layers: one thickness per dynamic layer.
function loadLayers() {
    if (!select.value) {
        document.getElementById('layers').innerHTML = '';
        document.getElementById('codePattern').textContent = '';
        return;
    }
    sb2Get('/coatings/op/dynamicLayerNames?process=' + select.value).then(function (answer) {
        document.getElementById('codePattern').textContent = answer.value.codePattern;
        document.getElementById('layers').innerHTML = answer.value.dynamicLayers.map(function (layer, i) {
            return '<tr><th>' + text(layer.position) + ' ' + text(layer.coatingCode) + '</th><td><input name="thickness[' + i + '].value"> мкм</td></tr>';
        }).join('');
    });
}
</script>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
