<td class="{$class}">{$content}</td>
