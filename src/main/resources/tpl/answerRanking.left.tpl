<tr class="{$class}" onclick="rankingClick('{$Q}', {$id});">
<td class="answer_form"><span class="ranking_rank" id="rank{$id}"></span>{$ranking}</td>
<td class="answer_text">{$answer}</td>
</tr>
