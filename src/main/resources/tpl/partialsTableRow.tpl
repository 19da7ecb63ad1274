<tr class="pointer" onclick="sendNSCommand('loadPartial', '{$mTan}', '{$uniqueID}');"><td>{$mTan}</td><td>{$time}</td><td>{$comment}</td></tr>
