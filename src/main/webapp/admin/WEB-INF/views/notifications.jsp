<%@ include file="header.jspf" %>
<%@ include file="options.jspf" %>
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
<%		printCall(out, "enable/disable", "enable", "object", "report", "id", r.getId());
		printCall(out, "remove", "remove", "object", "report", "id", r.getId());
		printCall(out, "duplicate", "addReport", "object", "report", "id", r.getId());
		printCall(out, "run now", "testReport", "object", "report", "id", r.getId()); %>
      </td>
    </tr>
<%	} %>
  </table>
  <form method="post" action="rest" target="out">
    <input type="hidden" name="method" value="addReport">
    <input type="submit" value="New report">
  </form>
  <p class="note">A new report answers with its id; open it as report?id=&lt;id&gt; to fill it in.</p>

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
<%		printCall(out, "enable/disable", "enable", "object", "trigger", "id", t.getId());
		printCall(out, "remove", "remove", "object", "trigger", "id", t.getId());
		printCall(out, "duplicate", "addTrigger", "object", "trigger", "id", t.getId()); %>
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
