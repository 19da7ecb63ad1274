<tr class="{$class}" onclick="clickContainer(this);checkRadio('{$id}', 'Q{$FID}');{$autoforward}">
<td class="answer_form">{$radio}</td>
<td class="answer_text">{$answer}</td>
</tr>
