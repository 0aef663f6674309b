<%@ include file="header.jspf" %>
  <p><a href="securityTab">Back to security</a></p>
  <p>Log data the group may see:</p>
  <form method="post" action="rest" target="out">
    <input type="hidden" name="method" value="updateGroup">
    <textarea name="criteria" rows="10" cols="100">${params.criteria}</textarea><br>
    <input type="submit" value="Save group">
  </form>
<%@ include file="footer.jspf" %>
