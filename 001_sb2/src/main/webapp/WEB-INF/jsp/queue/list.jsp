<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<%@ include file="/WEB-INF/jsp/queue/tabs.jspf" %>
<table id="containers">
<tr><th>№</th><th>Состояние</th><th>Тип</th><th>Позиция</th><c:if test="${showTargetPosition}"><th>Цель</th></c:if><th>Покрытие</th><th>Процесс</th><th>Детали</th><c:if test="${showCreateDate}"><th>Создан</th></c:if><th>Отправлен</th><c:if test="${showFinishDate}"><th>Завершён</th></c:if><th>Отчёт</th></tr>
<c:forEach var="item" items="${list.content}">
<tr>
<td><a href="/queue/${item.id}">${item.id}</a></td><td>${item.state}</td><td>${h.h(containerTypeNamer.name(item.type))}</td><td>${item.position}</td>
<c:if test="${showTargetPosition}"><td>${item.targetPosition}</td></c:if>
<td>${h.h(item.coating)}</td><td>${h.h(item.processCode)} ${h.h(item.processName)}</td><td style="white-space: pre-line">${h.h(item.details)}</td>
<c:if test="${showCreateDate}"><td>${item.createDate}</td></c:if><td>${item.sendDate}</td>
<c:if test="${showFinishDate}"><td>${item.finishDate}</td></c:if>
<td><c:if test="${item.reportAvailable}"><a href="/reports/${item.id}">отчёт</a></c:if></td>
</tr>
</c:forEach>
</table>
<c:if test="${!list.last}"><p><button id="more" type="button">Показать ещё</button></p></c:if>
<script>
// Further pages of 100 come from the slice URL as Spring Page JSON; rows are built like the ones above.
var typeNames = {<c:forEach var="t" items="${containerTypeList}">${h.json(t.type)}: ${h.json(t.name)}, </c:forEach>};
var showTarget = ${showTargetPosition == true}, showCreate = ${showCreateDate == true}, showFinish = ${showFinishDate == true};
var nextPage = 1;
function cell(tr, text) { var td = tr.insertCell(); td.textContent = text == null ? '' : text; return td; }
var more = document.getElementById('more');
if (more) more.onclick = function () {
    sb2Get('${sliceUrl}?pageSize=100&pageNumber=' + nextPage++).then(function (page) {
        page.content.forEach(function (item) {
            var tr = document.getElementById('containers').insertRow();
            cell(tr, '').innerHTML = '<a href="/queue/' + item.id + '">' + item.id + '</a>';
            cell(tr, item.state); cell(tr, typeNames[item.type]); cell(tr, item.position);
            if (showTarget) cell(tr, item.targetPosition);
            cell(tr, item.coating); cell(tr, (item.processCode || '') + ' ' + (item.processName || ''));
            cell(tr, item.details).style.whiteSpace = 'pre-line';
            if (showCreate) cell(tr, item.createDate);
            cell(tr, item.sendDate);
            if (showFinish) cell(tr, item.finishDate);
            cell(tr, '').innerHTML = item.reportAvailable ? '<a href="/reports/' + item.id + '">отчёт</a>' : '';
        });
        if (page.last) more.remove();
    });
};
</script>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
