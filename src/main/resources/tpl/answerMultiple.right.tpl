<tr class="{$class}" onclick="clickContainer(this);checkCheckbox('{$id}', 'Q{$FID}');{$additional}">
<td class="answer_text">{$answer}</td>
<td class="answer_form">{$checkbox}</td>
</tr>
