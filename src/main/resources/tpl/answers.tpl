<table class="answers">
<tbody id="answersQ{$FID}">
{$answers}
</tbody>
</table>
