<div id="update">
<div id="updateCheck">
<div class="spinner"></div>
<p>{$checkForUpdates}</p>
</div>
<div id="updateAvailable" style="display:none">
<p>{$updateAvailable}</p>
<p id="partialsInfo"></p>
<button type="button" class="submit" id="btnPartials" style="display:none" onclick="sendNSCommand('showPartials');">{$buttonPartialsCaption}</button>
<button type="button" class="submit" id="btnUpdate" onclick="sendNSCommand('doSurveyUpdateInit');">{$buttonUpdateCaption}</button>
</div>
<div class="buttons">
<button type="button" class="submit" id="btnSkipUpdateCheck" onclick="sendNSCommand('skipUpdateCheck');">{$skipUpdateCheck}</button>
</div>
</div>
<script>
$(window).on('load', function () {
    sendNSCommand('doneLoadingSiteUpdate');
});
</script>
