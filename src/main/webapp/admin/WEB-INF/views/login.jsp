<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head>
  <title>logFaces server - login</title>
  <link rel="stylesheet" href="css/admin.css">
</head>
<body>
  <div class="login">
    <h1>logFaces server</h1>
    <form method="post" action="loginForm">
      <p><label>User name <input type="text" name="username" value="${params.username}" autofocus></label></p>
      <p><label>Password <input type="password" name="password" value="${params.password}"></label></p>
      <p><label><input type="checkbox" name="remember"> Remember me</label></p>
      <p class="error">${params.error}</p>
      <p><input type="submit" value="Login"></p>
    </form>
  </div>
</body>
</html>
