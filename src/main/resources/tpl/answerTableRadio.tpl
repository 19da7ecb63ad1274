<span class="answer_table_radio" onclick="clickContainer(this);checkRadio('{$id}', '{$question}', '{$field}');">{$content}</span>
