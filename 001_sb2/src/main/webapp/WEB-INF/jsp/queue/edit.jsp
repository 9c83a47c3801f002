<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<h1><c:choose><c:when test="${entityNew}">Новый контейнер</c:when><c:otherwise>Контейнер ${entityId}</c:otherwise></c:choose></h1>
<%@ include file="/WEB-INF/jsp/queue/errors.jspf" %>
<c:if test="${!containerActionRules.editable}"><p class="error">Контейнер в этом состоянии изменить нельзя.</p></c:if>
<form method="post" id="containerForm" action="${entityNew ? '/queue/create' : '/queue/'.concat(entityId).concat('/edit')}">
<input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
<input type="hidden" name="programId" value="${form.programId}">
<p><label>Тип <select name="type"><c:forEach var="t" items="${containerTypes}"><option value="${t}" ${form.type == t ? 'selected' : ''}>${h.h(containerTypeNamer.name(t))}</option></c:forEach></select></label></p>
<p><label>Площадь деталей, дм² <input name="detailArea" value="${form.detailArea}"></label>
<label>Площадь подвески, дм² <input name="selfArea" value="${form.selfArea}"></label></p>

<h2>Детали</h2>
<p>Вес деталей: ${form.detailWeight} кг</p>
<table id="details">
<tr><th>Код</th><th>Название</th><th>Вес, кг</th><th>Количество</th><th></th></tr>
<c:forEach var="d" items="${form.details}" varStatus="s">
<tr class="${formErrors != null && formErrors.hasFieldErrors('details['.concat(s.index).concat('].id')) ? 'error' : ''}"><td><input type="hidden" name="details[${s.index}].id" value="${d.id}">${h.h(d.code)}</td><td>${h.h(d.name)}</td><td>${d.weight}</td>
<td><input name="details[${s.index}].amount" value="${d.amount}" size="5"></td><td><button type="button" onclick="removeRow(this)">×</button></td></tr>
</c:forEach>
</table>
<p><input id="detailSearch" placeholder="код или название"> <button type="button" onclick="searchDetails()">Найти детали</button></p>
<ul id="detailResults"></ul>

<h2>Процесс и покрытие</h2>
<p>Процесс: <input type="hidden" name="process" id="process" value="${form.process}"><b id="processLabel">${h.h(form.processValue.code)} ${h.h(form.processValue.name)}</b>
<input id="processSearch" placeholder="код или название"> <button type="button" onclick="searchProcesses()">Найти процессы</button></p>
<ul id="processResults"></ul>
<p><label>Покрытие <select name="coating" id="coating"><option value="">—</option>
<c:forEach var="ct" items="${form.processCoatings}"><option value="${ct.id}" ${form.coating == ct.id ? 'selected' : ''}>${h.h(ct.code)}</option></c:forEach>
</select></label></p>

<h2>Операции</h2>
<table id="actions">
<tr><th>№</th><th>Позиция</th><th>Время, с</th><th>Плотность тока, А/дм²</th><th>Ток, %</th></tr>
<c:forEach var="a" items="${form.actions}" varStatus="s">
<tr class="${formErrors != null && formErrors.hasFieldErrors('actions['.concat(s.index).concat('].currentValue')) ? 'error' : ''}"><td><input type="hidden" name="actions[${s.index}].id" value="${a.id}">${a.order}</td><td>${h.h(a.positionTitle)}</td><td>${a.minDuration} – ${a.maxDuration}</td>
<c:choose><c:when test="${a.needCurrentDensity}">
<td><select name="actions[${s.index}].currentDensity"><option value=""></option><c:forEach var="cd" items="${currentDensities}"><option ${a.currentDensity == cd ? 'selected' : ''}>${cd}</option></c:forEach></select> (${a.minCurrentDensity} – ${a.maxCurrentDensity})</td>
<td><input name="actions[${s.index}].currentValue" value="${a.currentValue}" size="5"></td>
</c:when><c:otherwise><td></td><td></td></c:otherwise></c:choose>
</tr>
</c:forEach>
</table>
<p><button>Сохранить</button> <a href="${entityNew ? '/queue' : '/queue/'.concat(entityId)}">Отмена</a></p>
</form>
<script>
// Picks details, a process, its coating and the current of each action through the /queue/op lookups.
var densities = ${h.json(currentDensities)} || [];
function el(tag, text) { var e = document.createElement(tag); if (text != null) e.textContent = text; return e; }
function detailIds() { return Array.from(document.querySelectorAll('#details input[name$=".id"]')).map(function (i) { return i.value; }); }
function detailsQuery() { return 'details=' + detailIds().join(','); }
function removeRow(button) { button.closest('tr').remove(); }
function hidden(name, value) { var i = el('input'); i.type = 'hidden'; i.name = name; i.value = value; return i; }
function results(listId, items, label, choose) {
    var list = document.getElementById(listId);
    list.innerHTML = '';
    items.forEach(function (item) {
        var b = el('button', 'выбрать'); b.type = 'button'; b.onclick = function () { choose(item); list.innerHTML = ''; };
        var li = el('li', label(item) + ' '); li.appendChild(b); list.appendChild(li);
    });
    if (!items.length) list.appendChild(el('li', 'ничего не найдено'));
}
function searchDetails() {
    var coating = document.getElementById('coating').value;
    sb2Get('/queue/op/searchDetails?searchText=' + encodeURIComponent(document.getElementById('detailSearch').value)
        + (coating ? '&coating=' + coating : '') + '&' + detailsQuery()).then(function (answer) {
        results('detailResults', answer.value.content, function (d) { return d.code + ' ' + (d.name || '') + (d.weight != null ? ', ' + d.weight + ' кг' : ''); }, function (d) {
            var tr = document.getElementById('details').insertRow();
            var td = tr.insertCell(); td.appendChild(hidden('details[].id', d.id)); td.appendChild(document.createTextNode(d.code));
            tr.insertCell().textContent = d.name || ''; tr.insertCell().textContent = d.weight == null ? '' : d.weight;
            var amount = el('input'); amount.name = 'details[].amount'; amount.value = 1; amount.size = 5; tr.insertCell().appendChild(amount);
            tr.insertCell().innerHTML = '<button type="button" onclick="removeRow(this)">×</button>';
        });
    });
}
function searchProcesses() {
    sb2Get('/queue/op/selectProcesses?offset=0&limit=20&search=' + encodeURIComponent(document.getElementById('processSearch').value) + '&' + detailsQuery()).then(function (answer) {
        results('processResults', answer.value.content, function (p) { return (p.code || '') + ' ' + (p.name || ''); }, pickProcess);
    });
}
function pickProcess(p) {
    document.getElementById('process').value = p.id;
    document.getElementById('processLabel').textContent = (p.code || '') + ' ' + (p.name || '');
    sb2Get('/queue/op/selectCoatings?process=' + p.id + '&' + detailsQuery()).then(function (answer) {
        var select = document.getElementById('coating');
        select.length = 1;
        answer.value.forEach(function (c) { select.add(new Option(c.code, c.id)); });
        if (answer.value.length === 1) select.selectedIndex = 1;
    });
    sb2Get('/queue/op/queryProcessActions?process=' + p.id).then(function (answer) {
        var table = document.getElementById('actions');
        while (table.rows.length > 1) table.deleteRow(1);
        answer.value.forEach(function (a, i) {
            var tr = table.insertRow();
            var td = tr.insertCell(); td.appendChild(hidden('actions[' + i + '].id', a.id)); td.appendChild(document.createTextNode(a.order));
            tr.insertCell().textContent = a.positionTitle || '';
            tr.insertCell().textContent = (a.minDuration == null ? '' : a.minDuration) + ' – ' + (a.maxDuration == null ? '' : a.maxDuration);
            var density = tr.insertCell(), value = tr.insertCell();
            if (!a.needCurrentDensity) return;
            var select = el('select'); select.name = 'actions[' + i + '].currentDensity'; select.add(new Option('', ''));
            densities.forEach(function (d) { select.add(new Option(d, d)); });
            density.appendChild(select); density.appendChild(document.createTextNode(' (' + a.minCurrentDensity + ' – ' + a.maxCurrentDensity + ')'));
            var input = el('input'); input.name = 'actions[' + i + '].currentValue'; input.size = 5; value.appendChild(input);
        });
    });
}
// Detail rows are numbered in order just before the form goes out.
document.getElementById('containerForm').onsubmit = function () {
    document.querySelectorAll('#details tr').forEach(function (tr, row) {
        tr.querySelectorAll('input').forEach(function (i) { i.name = i.name.replace(/^details\[\d*\]/, 'details[' + (row - 1) + ']'); });
    });
};
</script>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
