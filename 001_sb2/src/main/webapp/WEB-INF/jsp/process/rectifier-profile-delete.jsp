<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<h1>Удалить профиль выпрямителя «${h.h(form.name)}»?</h1>
<c:forEach var="e" items="${formErrors.allErrors}"><p class="error"><spring:message message="${e}"/></p></c:forEach>
<form method="post">
<input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
<p><button>Удалить</button> <a href="/rectifierProfiles">Отмена</a></p>
</form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
