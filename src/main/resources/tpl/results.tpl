<h1>{$results}</h1>
<table class="statistic">
<tr><td></td><td class="numeric">{$statisticOverall}</td><td class="numeric"{$hide}>{$interviewerName}</td></tr>
<tr><td>{$statisticInterviews}</td><td class="numeric">{$interviews}</td><td class="numeric"{$hide}>{$interviews_I}</td></tr>
<tr><td>{$statisticCompleteInterviews}</td><td class="numeric">{$interviews_complete}</td><td class="numeric"{$hide}>{$interviews_complete_I}</td></tr>
<tr><td>{$statisticPartialInterviews}</td><td class="numeric">{$interviews_partial}</td><td class="numeric"{$hide}>{$interviews_partial_I}</td></tr>
<tr><td>{$Screenout}</td><td class="numeric">{$interviews_screenout}</td><td class="numeric"{$hide}>{$interviews_screenout_I}</td></tr>
<tr><td>{$statisticFirstInterview}</td><td colspan="2">{$first_interview}</td></tr>
<tr><td>{$statisticLastInterview}</td><td colspan="2">{$last_interview}</td></tr>
</table>
{$quotations}
