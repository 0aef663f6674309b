<%@ include file="header.jspf" %>
<%@ include file="options.jspf" %>
  <p><a href="connectivityTab">Back to connectivity</a></p>
  <form method="post" action="rest" target="out">
    <input type="hidden" name="method" value="updateFloodDetector">
    <input type="hidden" name="id" value="${params.fid}">
    <table class="options">
<%	printOptions(out, (List) params.get("detector")); %>
      <tr><th>Criteria</th><td colspan="2"><textarea name="criteria" rows="8" cols="100">${params.criteria}</textarea></td></tr>
    </table>
    <input type="submit" value="Save detector">
    <input type="submit" name="cancel" value="Cancel">
  </form>
<%@ include file="footer.jspf" %>
