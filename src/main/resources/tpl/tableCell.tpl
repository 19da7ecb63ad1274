<td class="{$class}"{$additional}{$style}>{$content}</td>
