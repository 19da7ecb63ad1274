<table class="quotations">
{$quotations}
</table>
