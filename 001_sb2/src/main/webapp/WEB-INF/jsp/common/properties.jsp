<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<h1>Настройки</h1>
<c:if test="${formSaved}"><p class="success">Настройки сохранены</p></c:if>
<form method="post" action="/properties">
<input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
<c:forEach var="error" items="${formErrors.globalErrors}"><p class="error">${h.h(h.t(error.code) != error.code ? h.t(error.code) : error.defaultMessage)}</p></c:forEach>
<table>
<%-- One row per field: name:label:kind (check for a checkbox, else a text field). --%>
<c:forEach var="item" items="${fn:split('lineTitle:Название линии:text,lineNumber:Номер линии:text,singleLine:Одна линия:check,wrapLine:Замкнутая линия:check,emptyContainerReturn:Возврат пустого контейнера:check,positionsClockwise:Позиции по часовой стрелке:check,useTransportStatistic:Учитывать статистику транспорта:check,currentDensities:Плотности тока (через запятую):text,relocationTransfer:Транспорт для перемещений:text,startProgramDelay:Задержка запуска программы:text,maxStartProgramDelay:Наибольшая задержка запуска программы:text,maxStartBufferWait:Наибольшее ожидание в буфере при запуске:text,suspensionTakeDelayFactor:Кратность задержки захвата подвески:text,suspensionTypeTitle:Название подвески:text,suspensionArea:Площадь подвески:text,suspensionLoadMaxKg:Наибольшая загрузка подвески (кг):text,finishPositionLockTime1:Блокировка позиции выгрузки для подвески:text,cylinderTypeTitle:Название барабана:text,cylinderArea:Площадь барабана:text,cylinderLoadMaxKg:Наибольшая загрузка барабана (кг):text,finishPositionLockTime2:Блокировка позиции выгрузки для барабана:text,bufferFinishPenalty:Штраф за окончание в буфере:text,waitInBufferAfterStartPenalty:Штраф за ожидание в буфере после запуска:text,waitInBufferAfterStartFactor:Коэффициент ожидания в буфере после запуска:text,waitInStartPositionFactor:Коэффициент ожидания на стартовой позиции:text,hideDashboardFormWhenWindowWidth:Скрывать форму на панели при ширине окна меньше:text,hideDashboardFormWhenWindowHeight:Скрывать форму на панели при высоте окна меньше:text', ',')}">
<c:set var="parts" value="${fn:split(item, ':')}"/>
<c:set var="name" value="${parts[0]}"/>
<tr><th><label for="${name}">${parts[1]}</label></th><td>
<c:choose>
<c:when test="${parts[2] == 'check'}"><input type="checkbox" id="${name}" name="${name}" value="true" ${form[name] ? 'checked' : ''}></c:when>
<c:otherwise><input id="${name}" name="${name}" value="${h.h(form[name])}"></c:otherwise>
</c:choose>
<c:forEach var="error" items="${formErrors.getFieldErrors(name)}"><span class="error">${h.h(h.t(error.code) != error.code ? h.t(error.code) : error.defaultMessage)}</span></c:forEach>
</td></tr>
</c:forEach>
<%-- The special position types: name:label. --%>
<c:forEach var="item" items="${fn:split('loadingPositionType:Тип позиции загрузки,unloadingPositionType:Тип позиции выгрузки,bufferPositionType:Тип позиции буфера', ',')}">
<c:set var="name" value="${fn:substringBefore(item, ':')}"/>
<tr><th><label for="${name}">${fn:substringAfter(item, ':')}</label></th><td>
<select id="${name}" name="${name}"><option value="">—</option>
<c:forEach var="positionType" items="${positionTypes}"><option value="${positionType.id}" ${form[name] == positionType.id ? 'selected' : ''}>${h.h(positionType.name)}</option></c:forEach>
</select>
<c:forEach var="error" items="${formErrors.getFieldErrors(name)}"><span class="error">${h.h(h.t(error.code) != error.code ? h.t(error.code) : error.defaultMessage)}</span></c:forEach>
</td></tr>
</c:forEach>
<tr><th>Типы позиций окончания</th><td>
<%-- With no box checked the marker makes the list empty rather than null. --%>
<input type="hidden" name="_finishPositionTypes" value="on">
<c:forEach var="positionType" items="${positionTypes}">
<label><input type="checkbox" name="finishPositionTypes" value="${positionType.id}" ${form.finishPositionTypes.contains(positionType.id) ? 'checked' : ''}> ${h.h(positionType.name)}</label>
</c:forEach>
<c:forEach var="error" items="${formErrors.getFieldErrors('finishPositionTypes')}"><span class="error">${h.h(h.t(error.code) != error.code ? h.t(error.code) : error.defaultMessage)}</span></c:forEach>
</td></tr>
</table>
<p><button>Сохранить</button></p>
</form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
