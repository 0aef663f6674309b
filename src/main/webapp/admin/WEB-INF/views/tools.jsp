<%@ include file="header.jspf" %>
<%@ include file="options.jspf" %>
  <h2>Diagnostics</h2>
  <p>Each tool answers with the link of the file it wrote under <a href="temp/">temp/</a>, or with the engine's state.</p>
  <table class="list">
<%	String[][] tools = {
		{"getlog", "Copy the server log for download"},
		{"getstack", "Dump the threads' stacks for download"},
		{"serverdump", "Write a server dump (configuration, logs, system) for download"},
		{"loglevel", "Toggle the server's own log level"},
		{"gc", "Run the garbage collector"},
		{"resetStats", "Reset the statistics"},
		{"version", "Check for a newer version"}};
	for (String[] tool : tools) { %>
    <tr>
      <td><% printCall(out, tool[0], "control", "what", tool[0]); %></td>
      <td><%= tool[1] %></td>
    </tr>
<%	} %>
  </table>

  <h2>Pattern library</h2>
  <form method="post" action="rest" target="out">
    <input type="hidden" name="method" value="updatePatterns">
    <textarea name="patterns" rows="15" cols="100"><%= StringEscapeUtils.escapeHtml4(String.valueOf(params.get("patterns"))) %></textarea><br>
    <input type="submit" value="Save patterns">
  </form>

  <h2>Regular expression tester</h2>
  <form method="post" action="rest" target="out">
    <input type="hidden" name="method" value="testRegex">
    <p><label>Pattern <input type="text" name="pattern" size="80"></label></p>
    <p><label>Input<br><textarea name="input" rows="5" cols="100"></textarea></label></p>
    <input type="submit" value="Parse">
  </form>
<%@ include file="footer.jspf" %>
