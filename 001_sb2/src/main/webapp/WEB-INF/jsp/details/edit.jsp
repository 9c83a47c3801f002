<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<h1>${entityId == null ? 'Новая деталь' : 'Деталь'}</h1>
<c:if test="${formSaved}"><p class="success">Сохранено</p></c:if>
<c:forEach var="error" items="${formErrors.allErrors}"><p class="error">${error.field == null ? '' : error.field.concat(': ')}<spring:message message="${error}"/></p></c:forEach>
<form method="post">
<input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
<table>
<tr><th>Обозначение</th><td><input name="code" value="${h.h(form.code)}"></td></tr>
<tr><th>Наименование</th><td><input name="name" value="${h.h(form.name)}"></td></tr>
<tr><th>Материал</th><td><input name="material" value="${h.h(form.material)}"></td></tr>
<tr><th>Площадь, м2</th><td><input name="area" value="${form.area}"></td></tr>
<tr><th>Масса</th><td><input name="weight" value="${form.weight}"></td></tr>
<tr><th>Длина, мм</th><td><input name="length" value="${form.length}"></td></tr>
<tr><th>Ширина, мм</th><td><input name="width" value="${form.width}"></td></tr>
<tr><th>Высота, мм</th><td><input name="height" value="${form.height}"></td></tr>
<tr><th>Диаметр, мм</th><td><input name="diameter" value="${form.diameter}"></td></tr>
<tr><th>Примечание</th><td><textarea name="info">${h.h(form.info)}</textarea></td></tr>
<tr><th>Покрытия</th><td><ul id="coatings"></ul><span id="coatingInputs"></span>
<input id="coatingSearch" placeholder="Код покрытия"> <button type="button" onclick="searchCoatings()">Найти</button>
<button type="button" onclick="addCoating(-1, document.getElementById('coatingSearch').value)">Новое покрытие с этим кодом</button>
<ul id="coatingOptions"></ul></td></tr>
</table>
<p><button>Сохранить</button> <a href="/details">К списку</a>
<c:if test="${entityId != null}"> <a href="/details/${entityId}/delete">Удалить</a></c:if></p>
</form>
<script>
// The chosen coatings; they are posted as coatings[i].id and coatings[i].code, -1 marks a new coating.
var coatings = ${h.json(form.coatings)}, options = [];
function showCoatings() {
    document.getElementById('coatings').innerHTML = coatings.map(function (c, i) {
        return '<li>' + text(c.code) + (c.id === -1 ? ' (новое)' : '') + ' <button type="button" onclick="coatings.splice(' + i + ', 1); showCoatings()">убрать</button></li>';
    }).join('');
    document.getElementById('coatingInputs').innerHTML = coatings.map(function (c, i) {
        return '<input type="hidden" name="coatings[' + i + '].id" value="' + c.id + '"><input type="hidden" name="coatings[' + i + '].code" value="' + text(c.code) + '">';
    }).join('');
}
function addCoating(id, code) {
    coatings.push({id: id, code: code});
    showCoatings();
}
function searchCoatings() {
    sb2Get('/coatings/listPage?search=' + encodeURIComponent(document.getElementById('coatingSearch').value) + '&offset=0&limit=20').then(function (page) {
        options = page.content;
        document.getElementById('coatingOptions').innerHTML = options.map(function (c, i) {
            return '<li>' + text(c.code) + ' ' + text(c.processCode) + ' <button type="button" onclick="addCoating(options[' + i + '].id, options[' + i + '].code)">добавить</button></li>';
        }).join('');
    });
}
document.getElementById('coatingSearch').onkeydown = function (e) { if (e.key === 'Enter') { e.preventDefault(); searchCoatings(); } };
showCoatings();
</script>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
