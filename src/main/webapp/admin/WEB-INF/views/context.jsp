<%@ include file="header.jspf" %>
<%@ include file="options.jspf" %>
<%@ page import="com.braterio.logfaces.server.log4j.LfsLevel" %>
  <h2>Mapped names (MDC)</h2>
  <p>${params.warning}</p>
  <form method="post" action="rest" target="out">
    <input type="hidden" name="method" value="updateMdc">
    <table class="options">
<%	for (Map.Entry<Integer, String> e : ((Map<Integer, String>) params.get("mdcNames")).entrySet()) { %>
      <tr><th>Name <%= e.getKey() %></th><td><input type="text" name="mdc<%= e.getKey() %>" value="<%= StringEscapeUtils.escapeHtml4(e.getValue()) %>"></td>
        <td>
<%		if (Boolean.TRUE.equals(params.get("removeMdc"))) {
			printCall(out, "remove", "removeMdc", "mdc", e.getKey());
		} %>
        </td></tr>
<%	} %>
    </table>
    <input type="submit" value="Save names">
  </form>
<%	if (Boolean.TRUE.equals(params.get("addMdc"))) { %>
  <form method="post" action="rest" target="out">
    <input type="hidden" name="method" value="addMdc">
    <label>New names (comma separated) <input type="text" name="mdc" size="40"></label>
    <input type="submit" value="Add">
  </form>
<%	} %>

  <h2>Host names</h2>
  <form method="post" action="rest" target="out">
    <input type="hidden" name="method" value="updateHosts">
    <textarea name="hosts" rows="8" cols="80"><%= StringEscapeUtils.escapeHtml4(String.valueOf(params.get("hosts"))) %></textarea><br>
    <input type="submit" value="Save host names">
  </form>

  <h2>Logger levels</h2>
  <table class="list">
    <tr><th>Name</th><th>Value</th><th></th></tr>
<%	for (Object o : (List) params.get("levels")) {
		LfsLevel level = (LfsLevel) o; %>
    <tr><td><%= level.name() %></td><td><%= level.intLevel() %></td>
      <td><% printCall(out, "remove", "removeLevel", "value", level.intLevel()); %></td></tr>
<%	} %>
  </table>
  <form method="post" action="rest" target="out">
    <input type="hidden" name="method" value="updateLevel">
    <label>Name <input type="text" name="name"></label>
    <label>Value <input type="text" name="value" size="6"></label>
    <input type="submit" value="Add or change level">
  </form>

  <h2>Repository</h2>
  <form method="post" action="rest" target="out">
    <input type="hidden" name="method" value="updateRepo">
    <table class="options">
<%	printOptions(out, (List) params.get("repository")); %>
    </table>
    <input type="submit" value="Save repository settings">
  </form>

  <h2>Plugins</h2>
  <table class="list">
    <tr><th>Id</th><th>Name</th><th>In use</th><th></th></tr>
<%	for (Object o : (List) params.get("plugins")) {
		PluginModel p = (PluginModel) o; %>
    <tr><td><%= p.getId() %></td><td><%= StringEscapeUtils.escapeHtml4(p.getName()) %></td><td><%= p.isUsed() ? "yes" : "no" %></td>
      <td><a href="rest?method=getPluginArgs&amp;pid=<%= p.getId() %>" target="out">arguments</a>
<%		printCall(out, "remove", "removePlugin", "pid", p.getId()); %></td></tr>
<%	} %>
  </table>
  <form method="post" action="rest?method=addPlugin" enctype="multipart/form-data" target="out">
    <label>Plugin files <input type="file" name="files" multiple></label>
    <input type="submit" value="Install">
  </form>

  <h2>Pivot chain</h2>
  <table class="list">
    <tr><th>Node</th><th>Name</th><th>Plugin</th><th>Arguments</th><th>Enabled</th><th></th></tr>
<%	int node = 0;
	for (Object o : (List) params.get("pivot")) {
		PivotNodeModel p = (PivotNodeModel) o; %>
    <tr><td><%= node %></td><td><%= StringEscapeUtils.escapeHtml4(p.getName()) %></td><td><%= p.getPid() %></td>
      <td><%= StringEscapeUtils.escapeHtml4(String.valueOf(p.getArgs())) %></td><td><%= p.isEnabled() ? "yes" : "no" %></td>
      <td>
<%		if (!p.isInternal()) {
			printCall(out, "enable/disable", "togglePivotNode", "node", node);
			printCall(out, "remove", "removePivotNode", "node", node);
		} %>
      </td></tr>
<%		node++;
	} %>
  </table>
  <form method="post" action="rest" target="out">
    <input type="hidden" name="method" value="addPivotNode">
    <label>Plugin id <input type="text" name="pid" size="4"></label>
    <label>Argument <input type="text" size="12" placeholder="name" oninput="document.getElementById('argValue').name = 'arg.' + this.value"></label>
    <label>value <input type="text" id="argValue" size="20"></label>
    <input type="submit" value="Add node">
  </form>

  <h2>AI provider</h2>
<%	AiProviderModel provider = (AiProviderModel) params.get("aiProvider"); %>
  <p><%= provider.getDisplay() %> (<a href="rest?method=getAIProvider&amp;type=<%= provider.getType() %>" target="out">settings</a>)</p>
  <form method="post" action="rest" target="out">
    <input type="hidden" name="method" value="updateAIProvider">
    <table class="options">
      <tr><th>Type</th><td><select name="type">
<%	for (Object t : provider.getTypes()) { %>
        <option<%= String.valueOf(t).equals(provider.getType()) ? " selected" : "" %>><%= t %></option>
<%	} %>
      </select></td></tr>
<%	for (Map m : new Map[] {provider.getMandatory(), provider.getOptional()}) {
		for (Object k : m.keySet()) { %>
      <tr><th><%= k %></th><td><input type="text" size="60" name="<%= k %>" value="<%= StringEscapeUtils.escapeHtml4(String.valueOf(m.get(k))) %>"></td></tr>
<%		}
	} %>
      <tr><th><input type="text" name="opn-1" placeholder="other setting"></th><td><input type="text" size="60" name="opv-1"></td></tr>
    </table>
    <input type="submit" value="Save provider">
  </form>

  <h2>AI prompts</h2>
  <table class="list">
    <tr><th>Id</th><th>Name</th><th>Max payload</th><th>Prompt</th><th></th></tr>
<%	for (Object o : (List) params.get("aiPrompts")) {
		AiPromptModel p = (AiPromptModel) o; %>
    <tr><td><%= p.getId() %></td><td><%= StringEscapeUtils.escapeHtml4(p.getName()) %></td><td><%= p.getMaxPayload() %></td>
      <td><%= StringEscapeUtils.escapeHtml4(p.getBody()) %></td>
      <td><% printCall(out, "remove", "removeAIPrompt", "id", p.getId()); %></td></tr>
<%	} %>
  </table>
  <form method="post" action="rest" target="out">
    <input type="hidden" name="method" value="updateAIPrompt">
    <p><label>Id <input type="text" name="id" size="14"></label> (empty for a new prompt)
      <label>Name <input type="text" name="name"></label>
      <label>Max payload (KB) <input type="text" name="maxPayload" size="6" value="512"></label></p>
    <p><textarea name="body" rows="4" cols="100"></textarea></p>
    <input type="submit" value="Save prompt">
  </form>
  <form method="post" action="rest" target="out">
    <input type="hidden" name="method" value="testAIPrompt">
    <p><label>Prompt id <input type="text" name="id" size="14"></label></p>
    <p><textarea name="payload" rows="4" cols="100" placeholder="log lines to summarize"></textarea></p>
    <input type="submit" value="Try prompt">
  </form>
<%@ include file="footer.jspf" %>
