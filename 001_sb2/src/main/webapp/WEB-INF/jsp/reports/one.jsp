<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<p><a href="/reports">К списку отчётов</a> · <a href="${requestScope['jakarta.servlet.forward.request_uri']}.json">JSON</a></p>
<%@ include file="/WEB-INF/jsp/reports/one-body.jspf" %>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
