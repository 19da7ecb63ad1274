<button type="button" class="submit" id="btnExportStart" onclick="startExport();">{$exportStart}</button>
<button type="button" class="submit" id="btnExportReset" style="display:{$btnExportResetDisplay}" onclick="sendNSCommand('exportReset');">Reset</button>
