<div id="login">
<h1>{$strLoginButton}</h1>
<table>
<tr><td>{$strUser}</td><td>{$users}</td></tr>
<tr><td>{$strPassword}</td><td><input type="password" id="password" /></td></tr>
</table>
<div class="buttons">
<button type="button" class="submit" id="btnLogin" onclick="checkLogin();">{$strLoginButton}</button>
</div>
</div>
