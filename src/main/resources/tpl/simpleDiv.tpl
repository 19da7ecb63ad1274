<div {$id}>{$content}</div>
