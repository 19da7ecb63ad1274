<h1>{$aboutTitle}</h1>
<table class="about">
<tr><td>{$customerNumberTitle}</td><td>{$customerNumberValue}</td><td></td></tr>
<tr><td>{$projectTitle}</td><td>{$projectValue}</td><td>{$projectID}</td></tr>
<tr><td>{$surveyTitle}</td><td>{$surveyValue}</td><td>{$surveyID}</td></tr>
<tr><td>{$surveyCreateTitle}</td><td>{$surveyCreateValue}</td><td></td></tr>
<tr><td>{$questionnaireTitle}</td><td>{$questionnaireValue}</td><td>{$questionnaireID}</td></tr>
<tr><td>{$questionnaireVersionTitle}</td><td>{$questionnaireVersionValue}</td><td></td></tr>
<tr><td>{$interviewerTitle}</td><td>{$interviewerValue}</td><td>{$interviewerID}</td></tr>
<tr><td>{$urlTitle}</td><td colspan="2">{$urlValue}</td></tr>
<tr><td>{$appVersionTitle}</td><td colspan="2">{$appVersionValue}</td></tr>
<tr><td>{$installTimeTitle}</td><td colspan="2">{$installTimeValue}</td></tr>
<tr><td>{$deviceTypeTitle}</td><td colspan="2">{$deviceTypeValue}</td></tr>
<tr><td>{$deviceNameTitle}</td><td colspan="2">{$deviceNameValue}</td></tr>
<tr><td>{$osTitle}</td><td colspan="2">{$osValue}</td></tr>
</table>
