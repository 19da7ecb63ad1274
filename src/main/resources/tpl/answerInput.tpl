<tr class="{$class}" id="tr{$trName}">
<td class="{$class_answer_input_text}">{$answer}</td>
<td class="{$class_answer_input_form}" colspan="{$colspan}">{$text}</td>
</tr>
