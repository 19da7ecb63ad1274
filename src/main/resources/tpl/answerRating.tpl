<tr class="{$class}">
<td class="{$class1}">{$answer}</td>
{$rating}
</tr>
