<%@ include file="header.jspf" %>
  <table class="options">
    <tr><th>License</th><td>${params.licenseType}</td></tr>
    <tr><th>License id</th><td>${params.licenseID}</td></tr>
    <tr><th>Licensed to</th><td>${params.licenseHolder}</td></tr>
    <tr><th>Valid since</th><td>${params.validSince}</td></tr>
    <tr><th>Valid until</th><td>${params.validUntil}</td></tr>
    <tr><th>Support</th><td>${params.maintPeriod}</td></tr>
    <tr><th>Applications</th><td>${params.nofApplications}</td></tr>
    <tr><th>Clients</th><td>${params.nofClients}</td></tr>
    <tr><th>Inflow</th><td>${params.inflow}</td></tr>
  </table>

  <h2>Install a license</h2>
  <form method="post" action="licenseInstall" enctype="multipart/form-data">
    <input type="file" name="license">
    <input type="submit" value="Install">
  </form>
</body>
</html>
