<%@ include file="header.jspf" %>
<%@ include file="options.jspf" %>
  <h2>External access</h2>
  <form method="post" action="updateConnectivity">
    <input type="hidden" name="subtab" value="0">
    <table class="options">
<%	printOptions(out, (List) params.get("external")); %>
    </table>
    <input type="submit" value="Apply">
  </form>

  <h2>Receivers</h2>
  <table class="list">
    <tr><th>Id</th><th>Type</th><th>Protocol</th><th>Binding</th><th>Description</th><th>State</th><th></th></tr>
<%	for (Object o : (List) params.get("receivers")) {
		ReceiverModel r = (ReceiverModel) o; %>
    <tr>
      <td><%= r.getId() %></td>
      <td><%= r.getType() %></td>
      <td><%= r.getProtocol() %></td>
      <td><%= r.getBinding() %></td>
      <td><%= r.getDescription() %></td>
      <td><%= r.isActive() ? "listening" : "stopped" %></td>
      <td>
        <a href="rest?method=getReceiverOptions&amp;id=<%= r.getId() %>" target="out">settings</a>
        <a href="rest?method=generateTestMessage&amp;id=<%= r.getId() %>" target="out">test message</a>
<%		printCall(out, "enable/disable", "enable", "object", "receiver", "id", r.getId());
		printCall(out, "remove", "remove", "object", "receiver", "id", r.getId()); %>
      </td>
    </tr>
<%	} %>
  </table>
  <p>
<%	printCall(out, "enable all", "enableAll", "object", "receiver", "enable", "true"); %>
  </p>

  <h3>Add a receiver, or change one by its id</h3>
  <p class="note">Fill what the type reads: log4j (protocol, format, address, port), syslog (protocol, address, port,
    pattern, host resolver), servlet (format, path), dropzone (directory, CRC size, patterns, time format).
    <a href="rest?method=getReceiverOptions&amp;type=log4j" target="out">log4j defaults</a>,
    <a href="rest?method=getReceiverOptions&amp;type=syslog" target="out">syslog defaults</a>,
    <a href="rest?method=getReceiverOptions&amp;type=servlet" target="out">servlet defaults</a>,
    <a href="rest?method=getReceiverOptions&amp;type=dropzone" target="out">dropzone defaults</a></p>
  <form method="post" action="rest" target="out">
    <input type="hidden" name="method" value="addReceiver">
    <table class="options">
      <tr><th>Id</th><td><input type="text" name="id" size="10"></td><td class="note">empty for a new receiver</td></tr>
      <tr><th>Type</th><td><select name="type"><option>log4j</option><option>syslog</option><option>servlet</option><option>dropzone</option></select></td></tr>
      <tr><th>Enabled</th><td><select name="enabled"><option>Yes</option><option>No</option></select></td></tr>
      <tr><th>Description</th><td><input type="text" name="description" size="40"></td></tr>
      <tr><th>Protocol</th><td><select name="protocol"><option>tcp</option><option>udp</option><option>ssl</option></select></td></tr>
      <tr><th>Format</th><td><select name="format"><option>xml</option><option>json</option><option>gelf</option></select></td></tr>
      <tr><th>Address</th><td><input type="text" name="host" value="any-address"></td></tr>
      <tr><th>Port</th><td><input type="text" name="port"></td></tr>
      <tr><th>Time</th><td><select name="time"><option>source</option><option>server</option></select></td></tr>
      <tr><th>Application</th><td><input type="text" name="domainName"></td></tr>
      <tr><th>Pattern</th><td><input type="text" name="pattern" size="60"></td></tr>
      <tr><th>X Pattern</th><td><input type="text" name="xpattern" size="60"></td></tr>
      <tr><th>Host resolver</th><td><select name="lookup"><option>standard</option><option>ip</option><option>dns</option></select></td></tr>
      <tr><th>Debug</th><td><select name="debug"><option>No</option><option>Yes</option></select></td></tr>
      <tr><th>Path</th><td><input type="text" name="path"></td></tr>
      <tr><th>Directory</th><td><input type="text" name="location"></td></tr>
      <tr><th>CRC size</th><td><input type="text" name="crcLen" value="512"></td></tr>
      <tr><th>Time format</th><td><input type="text" name="dtf"></td></tr>
      <tr><th>Host</th><td><input type="text" name="hostName"></td></tr>
      <tr><th>Logger</th><td><input type="text" name="loggerName"></td></tr>
    </table>
    <input type="submit" value="Save receiver">
  </form>

  <h3>Test a receiver</h3>
  <form method="post" action="rest" target="out">
    <input type="hidden" name="method" value="testReceiver">
    <p><label>Id <input type="text" name="id" size="10"></label></p>
    <p><label>Message (a test message link above gives one)<br><textarea name="message" rows="6" cols="100"></textarea></label></p>
    <input type="submit" value="Send">
  </form>

<%	if (Boolean.TRUE.equals(params.get("pairingEnabled"))) { %>
  <h2>Paired servers</h2>
  <table class="list">
    <tr><th>Host</th><th>Port</th><th>SSL</th><th>State</th><th></th></tr>
<%		for (Object o : (List) params.get("pairs")) {
			PairModel p = (PairModel) o; %>
    <tr>
      <td><a href="<%= p.getAdminUrl() %>"><%= p.getHost() %></a></td>
      <td><%= p.getPort() %></td>
      <td><%= p.isSecure() ? "yes" : "no" %></td>
      <td><%= p.isConnected() ? "connected" : "not connected" %></td>
      <td>
        <form class="inline" method="post" action="rest" target="out">
          <input type="hidden" name="method" value="unpair">
          <input type="hidden" name="pairHost" value="<%= p.getHost() %>">
          <input type="submit" value="unpair">
        </form>
      </td>
    </tr>
<%		} %>
  </table>
  <form method="post" action="rest" target="out">
    <input type="hidden" name="method" value="pair">
    <label>Host <input type="text" name="pairHost"></label>
    <label>Port <input type="text" name="pairPort" size="6"></label>
    <label>SSL <select name="pairSsl"><option>no</option><option>yes</option></select></label>
    <input type="submit" value="Pair">
  </form>
<%	} %>

  <h2>Blacklist</h2>
  <form method="post" action="rest" target="out">
    <input type="hidden" name="method" value="setBlackList">
    <textarea name="json" rows="6" cols="100">${params.blacklist}</textarea><br>
    <input type="submit" value="Save blacklist">
  </form>

  <h2>Flood detection</h2>
  <table class="list">
    <tr><th>Description</th><th>Time window</th><th>Threshold</th><th>Dropped</th><th>Enabled</th><th></th></tr>
<%	for (Object o : (List) params.get("fds")) {
		FloodDetectorModel f = (FloodDetectorModel) o; %>
    <tr>
      <td><a href="fd?id=<%= f.getId() %>"><%= StringEscapeUtils.escapeHtml4(f.getDescription()) %></a></td>
      <td><%= f.getWindowString() %></td>
      <td><%= f.getThreshold() %></td>
      <td><%= f.getCount() %></td>
      <td><%= f.isEnabled() ? "yes" : "no" %></td>
      <td>
<%		printCall(out, "enable/disable", "enable", "object", "flood", "id", f.getId());
		printCall(out, "remove", "remove", "object", "flood", "id", f.getId()); %>
      </td>
    </tr>
<%	} %>
  </table>
  <form method="post" action="rest" target="out">
    <input type="hidden" name="method" value="addFloodDetector">
    <input type="submit" value="Add a detector">
  </form>
<%@ include file="footer.jspf" %>
