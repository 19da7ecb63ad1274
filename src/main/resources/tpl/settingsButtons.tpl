<button type="button" class="submit" id="btnSaveSettings" onclick="saveSettings();">{$saveSettingsButtonCaption}</button>
