<tr class="{$class}"><td class="{$classId}">{$id}</td><td class="{$classQuantity}">{$quantity}</td><td>{$description}</td><td class="{$classInterviewsLocal}">{$interviewsLocal}</td></tr>
