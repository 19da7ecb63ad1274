<span class="answer_table_checkbox" onclick="clickContainer(this);checkCheckbox('{$id}', '{$question}');">{$content}</span>
