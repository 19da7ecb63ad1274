$('.buttons').hide();
window.setTimeout(function () { $('.buttons').show(); }, {$minDisplayTime});
