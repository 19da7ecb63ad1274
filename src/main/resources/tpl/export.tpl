<h1>{$exportTitle}</h1>
<div id="exportConfig" data-os="{$osName}">
<p>
<label><input type="radio" name="location" value="online" id="locationOnline" /> {$exportOnline}</label><br />
<label><input type="radio" name="location" value="local" id="locationLocal" /> {$exportLocal}</label>
</p>
<p>
<label><input type="radio" name="limitation" value="new" id="limitationNew" /> {$exportNew} ({$numNew})</label><br />
<label><input type="radio" name="limitation" value="all" id="limitationAll" /> {$exportAll} ({$numAll})</label>
</p>
<p class="exportInfo">{$exportInfo}</p>
<p class="exportFile">{$exportFolder} {$exportFilename}</p>
</div>
<div id="progress" style="display:none">
<h2 id="progress_headline"></h2>
<div class="progressbar"><div class="progressbar_value" id="progressbar_value"></div></div>
<div id="progress_text"></div>
</div>
<div class="message">{$additionalMessage}</div>
<div class="error" style="display:{$errorMessageDisplay}">{$errorMessage}</div>
<script>
function startExport() {
    var exportLocation = $('input[name=location]:checked').val() || 'local';
    var limitation = $('input[name=limitation]:checked').val() || 'new';
    sendNSCommand('exportStart', JSON.stringify({ location: exportLocation, limitation: limitation }));
}

$('#' + ('{$location}' === 'local' ? 'locationLocal' : 'locationOnline')).prop('checked', true);
$('#' + ('{$limitation}' === 'new' ? 'limitationNew' : 'limitationAll')).prop('checked', true);

/* results already exported can be marked as new again */
$(function () {
    if ({$numNew} < {$numAll})
        $('#btnExportReset').show();
});
</script>
