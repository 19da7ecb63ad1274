<div class="page_text">{$page_text}</div>
