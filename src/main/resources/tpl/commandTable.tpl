<table class="commandTable">
<tr><th>{$position}</th><th>{$type}</th><th>{$unparsed}</th><th>{$parsed}</th><th>{$return}</th></tr>
{$content}
</table>
