<div class="question">
<div class="question_text" id="{$id}_question">{$question}</div>
{$error}
{$answers}
<div class="question_footer">{$footer}</div>
{$resetButton}
</div>
