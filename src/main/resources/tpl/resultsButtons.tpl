<button type="button" class="submit" id="btnDeleteResults" onclick="sendNSCommand('deleteResults');">{$btnDeleteResultsValue}</button>
