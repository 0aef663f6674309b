<%@ include file="header.jspf" %>
<%@ include file="options.jspf" %>
  <p><a href="notificationsTab">Back to notifications</a></p>
  <h2>Report ${params.rid}</h2>
  <form method="post" action="rest" target="out">
    <input type="hidden" name="method" value="updateReport">
    <input type="hidden" name="id" value="${params.rid}">
    <table class="options">
<%	printOptions(out, (List) params.get("report")); %>
      <tr><th>Database query</th><td colspan="2"><textarea name="criteria" rows="8" cols="100">${params.criteria}</textarea></td></tr>
    </table>
    <input type="submit" value="Save report">
    <input type="submit" name="cancel" value="Cancel">
  </form>
  <form method="post" action="rest" target="out">
    <input type="hidden" name="method" value="testReport">
    <input type="hidden" name="id" value="${params.rid}">
    <input type="submit" value="Run the saved report now">
  </form>
<%@ include file="footer.jspf" %>
