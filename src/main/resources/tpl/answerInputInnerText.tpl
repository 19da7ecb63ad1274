<tr class="{$class}" id="tr{$trName}">
<td colspan="{$colspan}">{$content}</td>
</tr>
