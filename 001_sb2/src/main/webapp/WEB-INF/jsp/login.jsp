<%@ include file="include/header.jspf" %>
<h1>${h.t('login.title')}</h1>
<c:if test="${loginError != null}"><p class="error">${h.h(loginError)}</p></c:if>
<form method="post" action="/login">
<input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
<p><label>${h.t('login.username')} <input name="username" autofocus></label></p>
<p><label>${h.t('login.password')} <input name="password" type="password"></label></p>
<p><button>${h.t('login.submit')}</button></p>
</form>
<%@ include file="include/footer.jspf" %>
