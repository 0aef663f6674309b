<%@ include file="header.jspf" %>
<%@ include file="options.jspf" %>
<%!
	/** a one-button form posting an admin JSON call about one object to the answer frame */
	void printCall(JspWriter out, String method, String object, Object id, String label) throws java.io.IOException {
		out.print("<form class=\"inline\" method=\"post\" action=\"rest\" target=\"out\">"
			+ "<input type=\"hidden\" name=\"method\" value=\"" + method + "\">"
			+ "<input type=\"hidden\" name=\"object\" value=\"" + object + "\">"
			+ "<input type=\"hidden\" name=\"id\" value=\"" + id + "\">"
			+ "<input type=\"submit\" value=\"" + label + "\"></form>");
	}
%>
  <h2>E-mail (SMTP)</h2>
  <form method="post" action="rest" target="out">
    <input type="hidden" name="method" value="updateEmail">
    <table class="options">
<%	printOptions(out, (List) params.get("smtp")); %>
    </table>
    <input type="submit" value="Apply">
  </form>
  <form method="post" action="rest" target="out">
    <input type="hidden" name="method" value="testEmail">
    <label>Send a test e-mail to <input type="text" name="email" size="30"></label>
    <input type="submit" value="Send">
  </form>

  <h2>Reports</h2>
  <table class="list">
    <tr><th>Name</th><th>Schedule</th><th>Next run</th><th>Enabled</th><th></th></tr>
<%	for (Object o : (List) params.get("reports")) {
		ReportModel r = (ReportModel) o; %>
    <tr>
      <td><a href="report?id=<%= r.getId() %>"><%= StringEscapeUtils.escapeHtml4(r.getName()) %></a></td>
      <td><%= StringEscapeUtils.escapeHtml4(r.getCron()) %></td>
      <td><%= r.getNextFireTime() != null ? r.getNextFireTime() : "" %></td>
      <td><%= r.isEnabled() ? "yes" : "no" %></td>
      <td>
<%		printCall(out, "enable", "report", r.getId(), "enable/disable");
		printCall(out, "remove", "report", r.getId(), "remove");
		printCall(out, "addReport", "report", r.getId(), "duplicate");
		printCall(out, "testReport", "report", r.getId(), "run now"); %>
      </td>
    </tr>
<%	} %>
  </table>
  <form method="post" action="rest" target="out">
    <input type="hidden" name="method" value="addReport">
    <input type="submit" value="New report">
  </form>
  <p class="note">A new report answers with its id; open it as <a href="report?id=0">report?id=&lt;id&gt;</a> to fill it in.</p>

  <h2>Triggers</h2>
  <table class="list">
    <tr><th>Name</th><th>Rule</th><th>Frequency</th><th>Last fired</th><th>Destinations</th><th>Enabled</th><th></th></tr>
<%	for (Object o : (List) params.get("triggers")) {
		TriggerModel t = (TriggerModel) o; %>
    <tr>
      <td><a href="trigger?id=<%= t.getId() %>"><%= StringEscapeUtils.escapeHtml4(t.getName()) %></a></td>
      <td><%= t.getRule() != null ? t.getRule() : "" %></td>
      <td><%= t.getFrequencyLimitation() %></td>
      <td><%= t.getLastFiredTime() %></td>
      <td><%= t.isDestinations() ? "yes" : "none" %><%= t.isAlerts() ? ", alerts active" : "" %></td>
      <td><%= t.isEnabled() ? "yes" : "no" %></td>
      <td>
<%		printCall(out, "enable", "trigger", t.getId(), "enable/disable");
		printCall(out, "remove", "trigger", t.getId(), "remove");
		printCall(out, "addTrigger", "trigger", t.getId(), "duplicate"); %>
      </td>
    </tr>
<%	} %>
  </table>
  <form method="post" action="rest" target="out">
    <input type="hidden" name="method" value="addTrigger">
    <input type="submit" value="New trigger">
  </form>
  <p class="note">A new trigger answers with its id; open it as trigger?id=&lt;id&gt; to fill it in.</p>
<%@ include file="footer.jspf" %>
