<!DOCTYPE html>
<html dir="{$baseDirection}">
<head>
<meta charset="utf-8" />
<title></title>
<script src="general/jquery.min.js"></script>
<script src="general/general.js"></script>
<style>
@import "general/fonts/roboto.css";
@import "general/general.css";
{$css}
</style>
</head>
<body class="selectSurvey" data-os="{$osname}" onload="sendNSCommand('checkSurveysState');">
{$hamburgemenu}
<div id="header">{$appLogo}</div>
<div id="content">
<h1>{$str_select_survey_headline}</h1>
<div class="surveys">
{$surveyrows}
</div>
<div id="deleteBox" style="display:none">
<p id="deleteQuestion"></p>
<p>{$delete_confirm_fix_password1}</p>
<span id="fixPassword" style="display:none">{$fix_password}</span>
<p><input type="text" id="fixPasswordInput" /></p>
<button type="button" class="submit" onclick="deleteSurveysOk();">{$ok}</button>
<button type="button" class="submit" onclick="deleteSurveysCancel();">{$cancel}</button>
</div>
<div class="buttons">
<button type="button" class="submit" id="btnDeleteSurveys" onclick="deleteSurveysStart();">{$btnDeleteSurveys}</button>
</div>
</div>
<script>
var deleteMode = false;

function surveyRowClick(position) {
    if (deleteMode) {
        var box = dge('deleteSurvey' + position);
        box.checked = !box.checked;
        deleteSurveysCount();
    }
    else {
        sendNSCommand('selectSurvey', position);
    }
}

function deleteSurveysChecked() {
    var positions = [];
    $('.deleteSurvey:checked').each(function () { positions.push(this.value); });
    return positions;
}

function deleteSurveysCount() {
    var count = deleteSurveysChecked().length;
    $('#deleteQuestion').text(count > 0 ? sendNSCommand('deleteSurveysConfirmationString', count) : '');
}

function deleteSurveysStart() {
    deleteMode = true;
    $('#btnDeleteSurveys').hide();
    $('.deleteSurvey').show();
    $('#deleteBox').show();
    deleteSurveysCount();
}

function deleteSurveysCancel() {
    deleteMode = false;
    $('.deleteSurvey').prop('checked', false).hide();
    $('#deleteBox').hide();
    $('#fixPasswordInput').val('').removeClass('error');
    $('#btnDeleteSurveys').show();
}

function deleteSurveysOk() {
    var positions = deleteSurveysChecked();
    if (positions.length === 0)
        return;
    if ($('#fixPasswordInput').val().trim() !== $('#fixPassword').text().trim()) {
        $('#fixPasswordInput').val('').addClass('error').focus();
        return;
    }
    sendNSCommand('deleteSurveys', positions.join(','));
}
</script>
</body>
</html>
