<!DOCTYPE html>
<html dir="{$baseDirection}">
<head>
<meta charset="utf-8" />
<title></title>
<script src="general/jquery.min.js"></script>
<script src="general/general.js"></script>
<style>
@import "general/fonts/roboto.css";
@import "general/general.css";
{$css}
</style>
</head>
<body class="progressPage" onload="sendNSCommand('{$commandOnload}');">
<div id="header">{$appLogo}</div>
<div id="content">
<h1 id="progress_headline">{$headline}</h1>
<div id="progress">
<div class="progressbar"><div class="progressbar_value" id="progressbar_value"></div></div>
<div id="progress_text"></div>
</div>
</div>
</body>
</html>
