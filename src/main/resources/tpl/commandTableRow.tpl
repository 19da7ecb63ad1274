<tr><td>{$position}</td><td>{$type}</td><td>{$unparsed}</td><td>{$parsed}</td><td>{$result}</td></tr>
