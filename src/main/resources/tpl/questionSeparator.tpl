<hr class="questionSeparator" />
