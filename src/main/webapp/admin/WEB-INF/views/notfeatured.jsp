<%@ include file="header.jspf" %>
  <p class="info">${params.message}</p>
</body>
</html>
