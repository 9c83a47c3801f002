<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<c:set var="rules" value="${containerActionRules}"/>
<h1>Контейнер ${container.id}</h1>
<p><a href="/queue">К списку</a><c:if test="${rules.editable}"> | <a href="/queue/${container.id}/edit">Изменить</a></c:if><c:if test="${container.reportAvailable}"> | <a href="/reports/${container.id}">Отчёт</a></c:if></p>
<table>
<tr><th>Состояние</th><td id="state">${container.state}</td></tr>
<tr><th>Тип</th><td>${h.h(containerTypeNamer.name(container.container.type))}</td></tr>
<tr><th>Позиция</th><td>${container.position.id} ${h.h(container.position.type.name)}</td></tr>
<tr><th>Создан</th><td>${h.dateTimeString(container.container.createDate, pageContext.response.locale)}</td></tr>
<tr><th>Площадь деталей, дм²</th><td>${container.detailArea}</td></tr>
<tr><th>Площадь подвески, дм²</th><td>${container.selfArea}</td></tr>
<tr><th>Вес деталей, кг</th><td>${container.detailWeight}</td></tr>
<tr><th>Процесс</th><td>${h.h(container.process.code)} ${h.h(container.process.name)}</td></tr>
<tr><th>Покрытие</th><td>${h.h(container.coating.code)}</td></tr>
<tr><th>Программа</th><td><c:if test="${container.program != null}">${container.program.id}: ${container.program.type}, ${container.program.state}, шаг ${container.program.currentStep}</c:if></td></tr>
<tr><th>Осталось</th><td>${h.h(container.programEstimate)}</td></tr>
</table>

<h2>Действия</h2>
<p id="actions">
<c:if test="${rules.canToLoad}"><button type="button" onclick="toLoad()">На загрузку</button> <select id="loadTarget" hidden></select></c:if>
<c:if test="${rules.canToWork}"><button type="button" onclick="op('/op/sendToWork', {})">В работу</button></c:if>
<c:if test="${rules.cancelable}"><button type="button" onclick="op('/op/cancelContainer', {})">Отменить</button></c:if>
<c:if test="${rules.canMove}"><button type="button" onclick="move()">Переместить</button> <select id="moveTarget" hidden></select></c:if>
<c:if test="${rules.canToUnload}"><button type="button" onclick="op('/op/moveToUnloading', {})">На выгрузку</button></c:if>
<c:if test="${rules.canFinish}"><button type="button" onclick="op('/op/finishContainer', {forced: false})">Завершить</button>
<button type="button" onclick="op('/op/finishContainer', {forced: true})">Завершить принудительно</button></c:if>
<c:if test="${rules.state == 'PROCESSING' || rules.state == 'WAITING'}"><button type="button" onclick="op('/op/lockContainer', {})">Заблокировать</button></c:if>
<c:if test="${rules.state == 'BLOCKED'}"><button type="button" onclick="changeStep()">Сменить шаг</button> <select id="stepTarget" hidden></select>
<button type="button" onclick="op('/op/unlockContainer', {})">Разблокировать</button></c:if>
<c:if test="${rules.canToTerminate}"><a href="/queue/alive/${container.id}/delete">Снять с линии</a></c:if>
</p>

<h2>Детали</h2>
<table>
<tr><th>Код</th><th>Название</th><th>Вес, кг</th><th>Количество</th></tr>
<c:forEach var="d" items="${container.details}"><tr><td>${h.h(d.code)}</td><td>${h.h(d.name)}</td><td>${d.weight}</td><td>${d.amount}</td></tr></c:forEach>
</table>

<h2>Операции процесса</h2>
<table>
<tr><th>№</th><th>Позиция</th><th>Время, с</th><th>Плотность тока, А/дм²</th><th>Ток, %</th></tr>
<c:forEach var="a" items="${container.actions}"><tr><td>${a.order}</td><td>${h.h(a.positionTitle)}</td><td>${a.minDuration} – ${a.maxDuration}</td><td>${a.currentDensity}</td><td>${a.currentValue}</td></tr></c:forEach>
</table>

<c:if test="${!empty container.passedPrograms}">
<h2>Пройденные программы</h2>
<c:forEach var="p" items="${container.passedPrograms}">
<p>${h.h(p.coating.code)}: ${h.dateTimeString(p.startDate, pageContext.response.locale)} – ${h.dateTimeString(p.finishDate, pageContext.response.locale)}</p>
<table><c:forEach var="a" items="${p.actions}"><tr><td>${a.order}</td><td>${h.h(a.positionTitle)}</td><td>${a.currentDensity}</td><td>${a.currentValue}</td></tr></c:forEach></table>
</c:forEach>
</c:if>
<script>
// Each button posts {container, ...} to its /op action; a target list is loaded first where one is needed.
var containerId = ${container.id};
function op(url, body) {
    body.container = containerId;
    sb2Post(url, body).then(function (answer) {
        if (answer.status !== 'ok') return;
        // Cancelling a planned container deletes it; a loading one goes back to the queue.
        location.href = (url === '/op/cancelContainer' && '${container.state}' === 'PLANNED') ? '/queue' : location.href;
    });
}
// Fills the select from a list of {value, label} and posts the chosen value as the named field.
function pick(selectId, url, field, opUrl, valueOf, labelOf) {
    var select = document.getElementById(selectId);
    if (!select.hidden && select.value) { var body = {}; body[field] = +select.value; op(opUrl, body); return; }
    sb2Get(url).then(function (answer) {
        select.innerHTML = '';
        (answer.value || []).forEach(function (o) { select.add(new Option(labelOf(o), valueOf(o))); });
        if (!select.options.length) { alert('Нет доступных вариантов'); return; }
        select.hidden = false;
    });
}
function toLoad() { pick('loadTarget', '/op/listLoadTargets', 'position', '/op/sendToLoad', function (o) { return o.value; }, function (o) { return o.label; }); }
function move() { pick('moveTarget', '/op/listMoveContainerTargets?container=' + containerId, 'position', '/op/moveContainer', function (o) { return o.value; }, function (o) { return o.label; }); }
function changeStep() { pick('stepTarget', '/op/listChangeContainerStepOptions?container=' + containerId, 'paIndex', '/op/changeContainerStep', function (o) { return o.paIndex; }, function (o) { return o.order + ' ' + (o.positionShortTitle || o.positionTitle) + (o.current ? ' *' : ''); }); }
</script>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
