<h1>{$partialsTitle}</h1>
<div class="partials">
{$content}
</div>
