<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<h1>Обслуживание</h1>
<h2>Оповещения Prometheus</h2>
<c:choose>
<c:when test="${prometheusError != null}"><p class="error">Prometheus недоступен: ${h.h(prometheusError.message)}</p></c:when>
<c:when test="${prometheus == null}"><p>Ответ Prometheus: ${h.h(prometheusStatus)}</p></c:when>
<c:when test="${empty prometheus.alerts}"><p>Оповещений нет.</p></c:when>
<c:otherwise>
<table>
<tr><th>Группа</th><th>Оповещение</th><th>Состояние</th><th>Важность</th><th>Описание</th><th>Значение</th><th>Активно с</th><th>Длится, с</th></tr>
<c:forEach var="group" items="${prometheus.groups}">
<c:forEach var="alert" items="${group.value}">
<tr><td>${h.h(group.key)}</td><td>${h.h(alert.labels.alertname)}</td><td>${h.h(alert.state)}</td><td>${h.h(alert.labels.severity)}</td>
<td>${h.h(alert.annotations.summary)}</td><td>${h.h(alert.value)}</td><td>${alert.activeAt}</td><td>${alert.ageSeconds}</td></tr>
</c:forEach>
</c:forEach>
</table>
</c:otherwise>
</c:choose>
<h2>Снимки</h2>
<form method="post" action="/maintenance/snapshots"><input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}"><button>Сделать снимок</button></form>
<table>
<tr><th>Создан</th><th>Файл</th><th>Метка</th><th>Размер, КБ</th><th></th></tr>
<c:forEach var="snapshot" items="${snapshots}">
<tr><td>${h.dateTimeString(snapshot.date, pageContext.response.locale)}</td>
<td><a href="/maintenance/snapshots/${snapshot.id}">${h.h(snapshot.fileName)}</a></td><td>${h.h(snapshot.label)}</td><td>${snapshot.sizeKb}</td>
<td><form method="post" action="/maintenance/snapshots/${snapshot.id}/delete" class="inline"><input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}"><button>Удалить</button></form></td></tr>
</c:forEach>
</table>
<h2>Перезапуск</h2>
<p>Программа делает снимок и завершается; служба запускает её снова.</p>
<form method="post" action="/maintenance/reboot" onsubmit="return confirm('Перезапустить программу?')"><input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}"><button>Перезапустить</button></form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
