<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8" />
<title></title>
<style>
body {
    margin: 0;
    font-family: Roboto, "Helvetica Neue", Arial, Helvetica, sans-serif;
    font-size: 14px;
    color: #222;
    background: #fff;
}

.loading {
    text-align: center;
    padding-top: 80px;
}

{$css}
</style>
</head>
<body>
<div class="loading">
<div class="spinner"></div>
<p>{$status}</p>
</div>
</body>
</html>
