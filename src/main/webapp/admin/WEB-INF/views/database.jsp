<%@ include file="header.jspf" %>
<%@ include file="options.jspf" %>
  <h2>Storage</h2>
  <form method="post" action="rest" target="out">
    <input type="hidden" name="method" value="updateDb">
    <table class="options">
<%	printOptions(out, (List) params.get("general")); %>
    </table>
    <input type="submit" value="Apply">
  </form>
  <p>
<%	for (String what : new String[] {"count", "maint", "drop", "purgeOverflow"}) {
		printCall(out, what, "control", "what", what);
	} %>
  </p>

<%	if (params.get("mongo") != null) { %>
  <h2>MongoDB</h2>
  <form method="post" action="rest" target="out">
    <input type="hidden" name="method" value="updateMongo">
    <table class="options">
<%		printOptions(out, (List) params.get("mongo")); %>
    </table>
    <input type="submit" value="Apply">
  </form>
<%	} %>

<%	if (params.get("bq") != null) { %>
  <h2>BigQuery</h2>
  <form method="post" action="rest?method=updateBQ" enctype="multipart/form-data" target="out">
    <input type="hidden" name="method" value="updateBQ">
    <table class="options">
<%		printOptions(out, (List) params.get("bq")); %>
    </table>
    <input type="submit" value="Apply">
  </form>
<%	} %>

  <h2>What is stored</h2>
  <form method="post" action="rest" target="out">
    <input type="hidden" name="method" value="updateDbCriteria">
    <textarea name="json" rows="8" cols="100">${params.json}</textarea><br>
    <input type="submit" value="Save criteria">
  </form>
<%@ include file="footer.jspf" %>
