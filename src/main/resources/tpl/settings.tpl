<h1>{$headline}</h1>
<div class="settings">
{$content}
</div>
<script>
/* single settings (Q<n>) go as numbers, 0 when nothing is chosen; the others as text */
function saveSettings() {
    var fields = collectFields();
    var data = {};
    $('input[type=radio]').each(function () {
        data[this.name] = 0;
    });
    for (var name in fields) {
        if (/^Q[0-9]+$/.test(name))
            data[name] = parseInt(fields[name], 10);
        else
            data[name] = fields[name];
    }
    sendNSCommand('saveSettings', JSON.stringify(data));
}
</script>
