<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<h1>Импорт деталей</h1>
<p><a href="/import">К списку</a></p>
<c:choose>
<c:when test="${importStatus == null}"><p class="error">Импорт не найден</p></c:when>
<c:otherwise>
<c:set var="s" value="${importStatus}"/>
<p>Файл ${h.h(s.file)}, ${h.dateTimeString(s.date, pageContext.response.locale)}; кодировка ${h.h(s.encoding)}, разделители «${h.h(s.fieldDelimiter)}» и «${h.h(s.numberDelimiter)}».</p>
<p>Состояние: ${s.error != null ? 'ошибка' : s.migrated ? 'перенесён' : s.migrating ? 'переносится' : s.resolving ? 'разбирается' : 'разобран'}, строка ${s.rowCurrent} из ${s.rowTotal}.</p>
<c:if test="${s.error != null}"><p class="error">${h.h(s.error)}</p></c:if>
<c:forEach var="m" items="${s.resolveErrors}"><p class="error">${h.h(m)}</p></c:forEach>
<c:forEach var="m" items="${s.resolveWarnings}"><p>${h.h(m)}</p></c:forEach>
<c:forEach var="m" items="${s.migrateErrors}"><p class="error">${h.h(m)}</p></c:forEach>
<c:forEach var="m" items="${s.migrateWarnings}"><p>${h.h(m)}</p></c:forEach>
<form method="post">
<input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
<c:if test="${s.readyToMigrate}"><button name="submit" value="migrate">Перенести изменения в детали</button></c:if>
<c:if test="${!s.locked}"><button formaction="/import/details/${s.uuid}/delete">Удалить импорт</button></c:if>
</form>
<p>Показать:
<button onclick="show('CREATE', 0)">создать (${s.createCount})</button>
<button onclick="show('UPDATE', 0)">обновить (${s.updateCount})</button>
<button onclick="show('FOUND', 0)">без изменений (${s.foundCount})</button>
<button onclick="show('INCOMPLETE', 0)">неполные (${s.incompleteCount})</button>
<button onclick="show('IGNORE', 0)">пропущены (${s.ignoreCount})</button>
<button onclick="show('', 0)">все</button></p>
<table>
<thead><tr><th>Строка</th><th>Решение</th><th>Изменено</th><th>Обозначение</th><th>Наименование</th><th>Материал</th><th>Длина</th><th>Ширина</th><th>Высота</th><th>Диаметр</th><th>Площадь</th><th>Процесс</th><th>Покрытие</th></tr></thead>
<tbody id="rows"></tbody>
</table>
<p><button id="prev">&lt;</button> <span id="pageInfo"></span> <button id="next">&gt;</button></p>
<script>
var uuid = '${s.uuid}', filter = '', limit = 50, offset = 0;
function show(newFilter, newOffset) {
    filter = newFilter;
    offset = newOffset;
    sb2Get('/import/details/' + uuid + '/list?filter=' + filter + '&offset=' + offset + '&limit=' + limit).then(function (page) {
        document.getElementById('rows').innerHTML = page.content.map(function (r) {
            return '<tr>' + [r.row, r.decision, (r.updateFields || []).join(', '), r.code, r.name, r.material, r.length, r.width, r.height, r.diameter, r.area, r.process, r.coating]
                .map(function (v) { return '<td>' + text(v) + '</td>'; }).join('') + '</tr>';
        }).join('');
        sb2ShowPage(page, offset);
    });
}
document.getElementById('prev').onclick = function () { show(filter, Math.max(0, offset - limit)); };
document.getElementById('next').onclick = function () { show(filter, offset + limit); };
show('', 0);
<c:if test="${s.processing}">setTimeout(function () { location.reload(); }, 2000);</c:if>
</script>
</c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
