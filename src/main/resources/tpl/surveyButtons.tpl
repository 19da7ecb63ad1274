<button type="button" class="submit" id="btnStart" style="display:{$btnStartDisplay}" onclick="sendNSCommand('surveyStart');">{$btnStartValue}</button>
<button type="button" class="submit" id="btnBack" style="display:{$btnBackDisplay}" onclick="sendNSCommand('surveyBack');">{$btnBackValue}</button>
<button type="button" class="submit" id="btnContinue" style="display:{$btnContinueDisplay}" onclick="sendData();">{$btnContinueValue}</button>
