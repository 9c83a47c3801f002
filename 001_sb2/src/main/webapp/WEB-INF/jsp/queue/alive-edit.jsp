<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<h1><c:choose><c:when test="${newInstance}">Новый пустой контейнер</c:when><c:otherwise>Контейнер ${id}</c:otherwise></c:choose></h1>
<%@ include file="/WEB-INF/jsp/queue/errors.jspf" %>
<form method="post" action="${newInstance ? '/queue/alive/create' : '/queue/alive/'.concat(id).concat('/edit')}">
<input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
<p><label>Тип <select name="type"><c:forEach var="t" items="${containerTypes}"><option value="${t}" ${form.type == t ? 'selected' : ''}>${h.h(containerTypeNamer.name(t))}</option></c:forEach></select></label></p>
<p><label>Позиция <select name="position"><option value="">—</option>
<c:forEach var="p" items="${positionList}"><option value="${p.id}" ${form.position == p.id ? 'selected' : ''}>${p.id} ${h.h(p.type.name)}</option></c:forEach>
</select></label></p>
<p><button>Сохранить</button> <a href="/queue/alive">Отмена</a></p>
</form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
