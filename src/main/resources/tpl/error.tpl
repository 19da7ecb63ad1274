<div class="error">{$error}</div>
