<%@ include file="header.jspf" %>
<%@ include file="options.jspf" %>
  <p><a href="notificationsTab">Back to notifications</a></p>
  <h2>Trigger ${params.tid}</h2>
  <form method="post" action="rest" target="out">
    <input type="hidden" name="method" value="updateTrigger">
    <input type="hidden" name="id" value="${params.tid}">
    <h3>Delivery</h3>
    <table class="options">
<%	printOptions(out, (List) params.get("delivery")); %>
    </table>
    <h3>Rules</h3>
    <table class="options">
<%	printOptions(out, (List) params.get("rules")); %>
      <tr><th>Capture criteria</th><td colspan="2"><textarea name="criteria" rows="8" cols="100">${params.criteria}</textarea></td></tr>
    </table>
    <input type="submit" value="Save trigger">
    <input type="submit" name="cancel" value="Cancel">
  </form>

  <h3>Destinations</h3>
  <p><a href="rest?method=getTriggerDestinations&amp;id=${params.tid}" target="out">Which destinations the trigger has</a>;
    the settings of one:
<%	for (com.braterio.logfaces.server.core.DestinationType type : com.braterio.logfaces.server.core.DestinationType.values()) { %>
    <a href="rest?method=getTriggerDestination&amp;id=${params.tid}&amp;type=<%= type %>" target="out"><%= type %></a>
<%	} %>
  </p>
  <form method="post" action="rest" target="out">
    <input type="hidden" name="method" value="updateTriggerDestination">
    <input type="hidden" name="id" value="${params.tid}">
    <table class="options">
      <tr><th>Type</th><td><select name="type">
<%	for (com.braterio.logfaces.server.core.DestinationType type : com.braterio.logfaces.server.core.DestinationType.values()) { %>
        <option><%= type %></option>
<%	} %>
      </select></td></tr>
      <tr><th>Recipients (email)</th><td><input type="text" name="recipients" size="40"></td></tr>
      <tr><th>Priority (email)</th><td><select name="priority"><option>normal</option><option>highest</option><option>high</option><option>low</option><option>lowest</option></select></td></tr>
      <tr><th>Attachment (email)</th><td><select name="attachment"><option>No</option><option>Yes</option></select></td></tr>
      <tr><th>Layout (email)</th><td><input type="text" name="layout" size="60" value="%-5p | %d{dd-MMM-yyyy HH:mm:ss} | %-10X{hostname} | %-15X{application} | %-30C{1} | %m%n"></td></tr>
      <tr><th>URL (slack, webhook)</th><td><input type="text" name="url" size="60"></td></tr>
      <tr><th>Channel (slack)</th><td><input type="text" name="channel"></td></tr>
      <tr><th>Format (slack)</th><td><input type="text" name="pattern" size="60"></td></tr>
      <tr><th>Plugin (plugin)</th><td><input type="text" name="plugin"></td></tr>
      <tr><th>Level (alert)</th><td><select name="level"><option>info</option><option>warn</option><option>error</option></select></td></tr>
    </table>
    <input type="submit" value="Save destination">
  </form>
  <form method="post" action="rest" target="out">
    <input type="hidden" name="method" value="removeTriggerDestination">
    <input type="hidden" name="id" value="${params.tid}">
    <select name="type">
<%	for (com.braterio.logfaces.server.core.DestinationType type : com.braterio.logfaces.server.core.DestinationType.values()) { %>
      <option><%= type %></option>
<%	} %>
    </select>
    <input type="submit" value="Remove destination">
  </form>
<%@ include file="footer.jspf" %>
