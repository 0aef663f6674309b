<%@ include file="header.jspf" %>
<%@ include file="options.jspf" %>
<%
	Map<String, String> dbinfo = (Map<String, String>) params.get("dbinfo");
%>
  <table class="options">
    <tr><th>Version</th><td>${params.version}</td></tr>
    <tr><th>License</th><td>${params.license}</td></tr>
    <tr><th>System</th><td>${params.os}</td></tr>
    <tr><th>Virtual machine mode</th><td><%= Boolean.TRUE.equals(params.get("virt")) ? "yes" : "no" %></td></tr>
<%	if (Boolean.TRUE.equals(params.get("maint"))) { %>
    <tr><th>Maintenance</th><td>offered by this storage, next run: dbMaint in the live figures</td></tr>
<%	}
	if (Boolean.TRUE.equals(params.get("dbsize"))) { %>
    <tr><th>Storage size</th><td>measured on disk: dbSize in the live figures</td></tr>
<%	} %>
<%	for (Map.Entry<String, String> e : dbinfo.entrySet()) { %>
    <tr><th><%= StringEscapeUtils.escapeHtml4(e.getKey()) %></th><td><%= StringEscapeUtils.escapeHtml4(String.valueOf(e.getValue())) %></td></tr>
<%	} %>
  </table>

  <h2>Engine</h2>
  <p>Live figures (<a href="rest?method=control&amp;what=status" target="status">refresh</a>):</p>
  <iframe name="status" class="out" src="rest?method=control&amp;what=status"></iframe>
  <p>
<%	for (String what : new String[] {"start", "stop", "restart", "resetErrors"}) {
		printCall(out, what, "control", "what", what);
	} %>
  </p>
  <p><a href="showLastErrors">Last errors</a> | <a href="install">Download and install the latest update</a></p>
<%@ include file="footer.jspf" %>
