<!DOCTYPE html>
<html dir="{$baseDirection}">
<head>
<meta charset="utf-8" />
{$viewport}
<title></title>
<script src="general/jquery.min.js"></script>
<script src="general/general.js"></script>
{$fastClick}
<style>
{$css}
</style>
<script>
{$DateTimePicker}
</script>
</head>
<body class="{$applicationStatus}" data-os="{$osname}">
{$hamburgemenu}
<div id="header">{$surveyLogo}</div>
<div id="content" class="{$surveyStatus} boxes_{$alignment}">
{$progressBarInline}
{$content}
{$additionalContent}
{$buttons1}
{$commands}
</div>
<div id="footer" style="display:{$footerDisplay}">
{$buttons2}
</div>
<script>
{$js}
</script>
<script>
{$finalJS}
</script>
</body>
</html>
