<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<h1>Транспорт</h1>
<p><a href="/transports/create">Добавить транспорт</a></p>
<table>
<tr><th>Id</th><th>Тип</th><th>Номер</th><th>Включён</th><th>Мин. позиция</th><th>Макс. позиция</th><th>Позиция</th><th></th></tr>
<c:forEach var="t" items="${list}">
<tr>
<td>${t.id}</td><td>${t.type}</td><td>${t.number}</td>
<td><input type="checkbox" ${t.enabled ? 'checked' : ''} onchange="sb2Post('/transports/${t.id}/switchEnabled', this.checked)"></td>
<td>${t.minPosition}</td><td>${t.maxPosition}</td><td>${t.position}</td>
<td><a href="/transports/${t.id}/edit">Изменить</a> <a href="/transports/${t.id}/delete">Удалить</a></td>
</tr>
</c:forEach>
</table>
<h2>Статистика перемещений</h2>
<p>Записей: ${motionStatCount}</p>
<p>Среднее время начала движения: ${motionStatAverages.avgStartTimeAvg}, наибольшее: ${motionStatAverages.avgStartTimeMax}</p>
<p>Наибольшее СКО времени движения: ${motionStatAverages.stdDevMotionTimeMax}</p>
<form method="post" action="/transports/dropMotionStat">
<input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
<button>Сбросить статистику</button>
</form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
