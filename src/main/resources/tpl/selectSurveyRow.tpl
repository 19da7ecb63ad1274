<div class="surveyRow">
<input type="checkbox" class="deleteSurvey" id="deleteSurvey{$position}" value="{$position}" style="display:none" onclick="deleteSurveysCount();" />
<span class="surveyName pointer" onclick="surveyRowClick({$position});">{$name}</span>
<div class="surveyInfo pointer" onclick="surveyRowClick({$position});">{$strMandant}: {$mandant} ({$P_ID}/{$S_ID})<br />{$strExportTime}: {$exportTime}</div>
<div class="lineStatus" id="lineStatus{$P_ID}_{$S_ID}" style="display:none"></div>
<div class="lineUpdate" id="lineUpdate{$P_ID}_{$S_ID}" style="display:none"></div>
</div>
