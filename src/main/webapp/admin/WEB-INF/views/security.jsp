<%@ include file="header.jspf" %>
<%@ include file="options.jspf" %>
  <h2>Authentication</h2>
<%	if (Boolean.TRUE.equals(params.get("ldapFailed"))) { %>
  <p class="error">The LDAP settings below were not applied.</p>
<%	} %>
  <p>Authentication of remote clients is <b><%= Boolean.TRUE.equals(params.get("ldapEnabled")) ? "on" : "off" %></b>,
    authorization by user groups is <b><%= Boolean.TRUE.equals(params.get("authorizationEnabled")) ? "on" : "off" %></b>.</p>
  <form method="post" action="updateAuthentication" target="out">
    <table class="options">
<%	printOptions(out, (List) params.get("ldap")); %>
    </table>
    <input type="submit" value="Apply">
  </form>

  <h3>Try a login</h3>
  <form method="post" action="loginTest">
    <label>User <input type="text" name="userName"></label>
    <label>Password <input type="password" name="password"></label>
    <input type="submit" value="Log in">
  </form>

  <h2>User groups</h2>
  <form class="inline" method="post" action="rest" target="out">
    <input type="hidden" name="method" value="enableAuthorization">
    <input type="submit" value="Turn authorization <%= Boolean.TRUE.equals(params.get("authorizationEnabled")) ? "off" : "on" %>">
  </form>
  <table class="list">
    <tr><th>Group</th><th>Access</th><th></th></tr>
<%	if (params.get("groups") != null) {
		for (Object o : (List) params.get("groups")) {
			GroupModel g = (GroupModel) o; %>
    <tr>
      <td><a href="group?id=<%= g.getId() %>"><%= StringEscapeUtils.escapeHtml4(g.getName()) %></a></td>
      <td><%= g.getNote() %></td>
      <td>
<%			printCall(out, "remove", "removeGroup", "id", g.getId()); %>
      </td>
    </tr>
<%		}
	} %>
  </table>
  <form method="post" action="rest" target="out">
    <input type="hidden" name="method" value="listGroups">
    <label>Directory groups matching <input type="text" name="filter"></label>
    <input type="submit" value="List">
  </form>
  <form method="post" action="rest" target="out">
    <input type="hidden" name="method" value="importGroups">
    <label>Import groups <input type="text" name="groups"> <input type="text" name="groups"> <input type="text" name="groups"></label>
    <input type="submit" value="Import">
  </form>
  <form method="post" action="rest" target="out">
    <input type="hidden" name="method" value="clearGroups">
    <input type="submit" value="Remove all groups">
  </form>

  <h2>Certificates</h2>
  <p>Private key: <%= Boolean.TRUE.equals(params.get("keyStoreOK")) ? "installed" : "none" %>,
    trusted certificates: ${params.nofTrustCerts}</p>
  <form class="inline" method="post" action="rest" target="out">
    <input type="hidden" name="method" value="importKeyStoreCert">
    <input type="submit" value="Generate a key store">
  </form>
  <form method="post" action="rest?method=importKeyStoreCert&amp;import=true" enctype="multipart/form-data" target="out">
    <input type="hidden" name="import" value="true">
    <label>Private key <input type="file" name="key"></label>
    <label>Certificate <input type="file" name="cert"></label>
    <input type="submit" value="Import key">
  </form>
  <form method="post" action="rest?method=importTrustStoreCert" enctype="multipart/form-data" target="out">
    <label>Alias <input type="text" name="alias"></label>
    <label>Certificate <input type="file" name="cert"></label>
    <input type="submit" value="Trust certificate">
  </form>
<%	for (String store : new String[] {"keystore", "truststore"}) {
		printCall(out, "Clear the " + store, "clearKeyStore", "store", store);
	} %>
<%@ include file="footer.jspf" %>
