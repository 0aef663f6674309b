<%@ include file="header.jspf" %>
  <p id="message">Please stand by...</p>
  <p id="links"></p>
  <script>
    // follows the command started by this page through /checkProgress until it is done
    function poll() {
      fetch("checkProgress").then(function (r) { return r.json(); }).then(function (p) {
        document.getElementById("message").innerHTML = p.message;
        if (p.status === "BUSY") {
          setTimeout(poll, 2000);
          return;
        }
        document.getElementById("links").innerHTML = p.links.map(function (l) {
          return "<a href='" + l.href + "'>" + l.label + "</a>";
        }).join(" ");
      });
    }
    poll();
  </script>
</body>
</html>
