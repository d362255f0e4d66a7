<%@ page contentType="text/html; charset=UTF-8" %>
<%--
  The application being diagnosed: it logs through java.util.logging and Log4j,
  and fails when asked (?fail=1).
--%>
<%
	java.util.logging.Logger.getLogger("example.page").info("Serving the example page");
	org.apache.log4j.Logger.getLogger("example.page").info("Log4j says hello");
	if (request.getParameter("fail") != null) {
		throw new IllegalStateException("Example failure requested with fail=" + request.getParameter("fail"));
	}
%>
<!DOCTYPE html>
<html>
<head><title>NorvoVan Connector example</title></head>
<body>
<h1>NorvoVan Connector example</h1>
<ul>
	<li><a href="?fail=1">Fail this page</a> (stores an error)</li>
	<li><a href="?norvovanCmd=logTestException&amp;passcode=example-passcode">Log a test exception</a></li>
	<li><a href="norvovan/console/home">Error console</a></li>
	<li><a href="norvovan/rss/example-feed-token">RSS feed of errors</a></li>
</ul>
</body>
</html>
