/*
 * Page script shared by the pages in the base dir (loaded after general/jquery.min.js).
 * sendNSCommand is the function that the program registers in every page.
 */

function dge(id) {
    return document.getElementById(id);
}

function sendCommand(action) {
    return sendNSCommand(action);
}

function waitCursor() {
    if (document.body)
        document.body.style.cursor = 'wait';
}

/* The page's form fields as name -> value; buttons and unchecked radios and checkboxes are left out. */
function collectFields() {
    var data = {};
    var fields = document.querySelectorAll('input[name], select[name], textarea[name]');
    for (var i = 0; i < fields.length; i++) {
        var field = fields[i];
        var type = (field.type || '').toLowerCase();
        if (field.name === '' || field.disabled)
            continue;
        if (type === 'button' || type === 'submit' || type === 'reset' || type === 'image' || type === 'file')
            continue;
        if ((type === 'radio' || type === 'checkbox') && !field.checked)
            continue;
        data[field.name] = field.value;
    }
    return data;
}

/* Sends the answers of the shown page. */
function sendData() {
    sendNSCommand('results', JSON.stringify(collectFields()));
}

function swapInnerHTML(id, html) {
    var element = dge(id);
    if (element)
        element.innerHTML = html;
}

/* Progress bar of the progress and export pages. */
function setProgress(percent) {
    var value = Math.max(0, Math.min(100, Math.round(percent)));
    $('#progressbar_value').css('width', value + '%');
    $('#progress_text').text(value + ' %');
}

function setHeadline(text) {
    $('#progress_headline').text(text);
}

/* Update page: the server has a new version of the survey. */
function showUpdateAvailable(partialsInfo) {
    $('#updateCheck').hide();
    $('#partialsInfo').html(partialsInfo);
    if (partialsInfo !== '')
        $('#btnPartials').show();
    $('#updateAvailable').show();
}

/* Dynamic datalist: takes the chosen item of the list l<marker> into the input i<marker>. */
function selectDynListItem(marker) {
    var list = dge('l' + marker);
    var input = dge('i' + marker);
    if (list && input && list.selectedIndex >= 0)
        input.value = list.options[list.selectedIndex].text;
    swapInnerHTML('ld' + marker, '');
}

/*
 * Clickable answer rows and cells call clickContainer(this) first. The click then acts on the
 * row's radio or checkbox, unless it hit a form field itself or disableContainerClick() was called.
 */
var containerClickDisabled = false;
var containerClickActive = true;

function disableContainerClick() {
    containerClickDisabled = true;
}

function clickContainer(container) {
    var e = window.event;
    var target = e ? (e.target || e.srcElement) : null;
    var onField = target && target !== container && /^(INPUT|SELECT|OPTION|TEXTAREA|BUTTON|LABEL)$/.test(target.tagName);
    containerClickActive = !containerClickDisabled && !onField;
    containerClickDisabled = false;
}

function checkRadio(id, question, field) {
    var radio = dge(id);
    if (radio && containerClickActive && !radio.disabled)
        radio.checked = true;
    // the icon labels of the radio's group follow the radios' state
    if (radio)
        $('input[name="' + radio.name + '"]').each(function () {
            $('label[for="' + this.id + '"]').attr('class', this.checked ? 'radio_checked' : 'radio_unchecked');
        });
}

function checkCheckbox(id, question) {
    var box = dge(id);
    if (box && containerClickActive && !box.disabled)
        box.checked = !box.checked;
}

function uncheckOthers(box, prefix) {
    var boxes = document.querySelectorAll('input[type=checkbox]');
    for (var i = 0; i < boxes.length; i++) {
        if (boxes[i] !== box && boxes[i].name.indexOf(prefix) === 0)
            boxes[i].checked = false;
    }
}

/* An exclusive answer of a multiple question: when it is checked, the other answers are unchecked. */
function exclusiveMultiple(question, field) {
    var box = dge(field);
    if (box && box.checked)
        uncheckOthers(box, question + 'A');
}

/* An exclusive column of a multiple matrix (Q<n>A<m>_<dim>_<col>): unchecks the row's other columns. */
function exclusiveMultiplematrix(id) {
    var box = dge(id);
    if (box && box.checked)
        uncheckOthers(box, id.substring(0, id.lastIndexOf('_') + 1));
}

/*
 * Ranking: a click on an answer gives it the next rank, a second click takes the rank back.
 * The ranks are kept in the hidden fields rh<k>; the question text shows the next rank's value.
 */
var rankingQuestions = {};
var rankingValues = {};

function rankingFields(question) {
    return $('#answers' + question + ' input[id^=rh]');
}

function rankingMax(question) {
    var values = rankingValues[question];
    return values && values.length > 0 ? values.length : rankingFields(question).length;
}

function rankingShow(question) {
    var used = 0;
    rankingFields(question).each(function () {
        if (this.value !== '')
            used++;
        $('#rank' + this.id.substring(2)).text(this.value);
    });
    var text = rankingQuestions[question];
    var element = dge(question + '_question');
    if (text === undefined || !element)
        return;
    var values = rankingValues[question] || [];
    if (used < values.length)
        text = text.split('...<!--ranking_value-->').join(values[used]).split('<!--ranking_value-->').join(values[used]);
    element.innerHTML = text;
}

function initRanking(question) {
    rankingShow(question);
}

function rankingClick(question, id) {
    var field = dge('rh' + id);
    if (!field)
        return;
    var fields = rankingFields(question);
    if (field.value === '') {
        var used = fields.filter(function () { return this.value !== ''; }).length;
        if (used < rankingMax(question))
            field.value = String(used + 1);
    }
    else {
        var old = parseInt(field.value, 10);
        field.value = '';
        fields.each(function () {
            var rank = parseInt(this.value, 10);
            if (rank > old)
                this.value = String(rank - 1);
        });
    }
    rankingShow(question);
}

/* Reset button of a question: clears all its answers. */
function resetQuestion(fid) {
    var answers = dge('answersQ' + fid);
    if (!answers)
        return;
    $(answers).find('input, select, textarea').each(function () {
        var type = (this.type || '').toLowerCase();
        if (type === 'radio' || type === 'checkbox')
            this.checked = false;
        else if (this.tagName === 'SELECT')
            this.selectedIndex = 0;
        else if (type !== 'button' && type !== 'submit')
            this.value = '';
    });
    $(answers).find('label.radio_checked').attr('class', 'radio_unchecked');
    if (rankingQuestions['Q' + fid] !== undefined)
        rankingShow('Q' + fid);
}

/* Media: only one sound or video plays at a time. */
function mmPlay(media) {
    var all = document.querySelectorAll('audio, video');
    for (var i = 0; i < all.length; i++) {
        if (all[i] !== media && !all[i].paused)
            all[i].pause();
    }
}

function videoClick(video) {
    if (video.paused)
        video.play();
    else
        video.pause();
}

/* Lightbox: links with rel="lightbox" show their image over the page; a click closes it. */
function showLightbox(src) {
    var box = dge('lightbox');
    if (!box) {
        box = document.createElement('div');
        box.id = 'lightbox';
        box.onclick = function () { box.style.display = 'none'; };
        box.appendChild(document.createElement('img'));
        document.body.appendChild(box);
    }
    box.firstChild.src = src;
    box.style.display = 'block';
}

/* A radio whose label shows a rating icon is not shown itself; the label's click checks it. */
$(function () {
    $('label.radio_unchecked, label.radio_checked').each(function () {
        if ($(this).css('background-image') !== 'none')
            $(dge(this.htmlFor)).hide();
    });
});

$(document).on('click', 'a[rel=lightbox]', function (e) {
    e.preventDefault();
    showLightbox(this.href);
});

/*
 * Date and time picker for the inputs of type date, datetime and time. It writes dd.MM.yyyy,
 * dd.MM.yyyy HH:mm or HH:mm. The page sets the texts (days from Sunday, months, ...).
 */
var DateTimePicker = {
    days: ['Su', 'Mo', 'Tu', 'We', 'Th', 'Fr', 'Sa'],
    months: ['January', 'February', 'March', 'April', 'May', 'June', 'July', 'August', 'September', 'October', 'November', 'December'],
    calendarWeekAbbreviation: 'Wk',
    buttonTodayValue: 'Today',
    buttonNowValue: 'Now',
    clockValue: '',

    input: null,
    type: 'date',
    date: null,
    year: 0,
    month: 0,

    show: function (id, type) {
        this.input = dge(id);
        if (!this.input)
            return;
        this.type = type;
        this.date = this.parse(this.input.value) || new Date();
        this.year = this.date.getFullYear();
        this.month = this.date.getMonth();

        var box = dge('DateTimePicker');
        if (!box) {
            box = document.createElement('div');
            box.id = 'DateTimePicker';
            document.body.appendChild(box);
        }
        var rect = this.input.getBoundingClientRect();
        box.style.left = (rect.left + window.pageXOffset) + 'px';
        box.style.top = (rect.bottom + window.pageYOffset) + 'px';
        box.style.display = 'block';
        this.render();
    },

    hide: function () {
        var box = dge('DateTimePicker');
        if (box)
            box.style.display = 'none';
    },

    pad: function (n) {
        return (n < 10 ? '0' : '') + n;
    },

    parse: function (text) {
        var m = /^\s*(?:(\d{1,2})\.(\d{1,2})\.(\d{4}))?\s*(?:(\d{1,2}):(\d{2})(?::\d{2})?)?\s*$/.exec(text || '');
        if (!m || (!m[1] && !m[4]))
            return null;
        var d = new Date();
        if (m[1])
            d = new Date(+m[3], +m[2] - 1, +m[1], d.getHours(), d.getMinutes());
        if (m[4])
            d.setHours(+m[4], +m[5]);
        return d;
    },

    format: function () {
        var d = this.date;
        var date = this.pad(d.getDate()) + '.' + this.pad(d.getMonth() + 1) + '.' + d.getFullYear();
        var time = this.pad(d.getHours()) + ':' + this.pad(d.getMinutes());
        if (this.type === 'time')
            return time;
        if (this.type === 'datetime')
            return date + ' ' + time;
        return date;
    },

    write: function () {
        this.input.value = this.format();
    },

    /* ISO 8601 week number */
    week: function (d) {
        var thursday = new Date(d.getFullYear(), d.getMonth(), d.getDate() + 3 - (d.getDay() + 6) % 7);
        var jan4 = new Date(thursday.getFullYear(), 0, 4);
        return 1 + Math.round(((thursday - jan4) / 86400000 - 3 + (jan4.getDay() + 6) % 7) / 7);
    },

    select: function (id, count, value) {
        var html = '<select id="' + id + '" onchange="DateTimePicker.pickTime()">';
        for (var i = 0; i < count; i++)
            html += '<option value="' + i + '"' + (i === value ? ' selected="selected"' : '') + '>' + this.pad(i) + '</option>';
        return html + '</select>';
    },

    render: function () {
        var html = '';
        if (this.type !== 'time') {
            html += '<div class="dtpHead"><span class="dtpNav" onclick="DateTimePicker.moveMonth(-1)">&lt;</span> '
                + this.months[this.month] + ' ' + this.year
                + ' <span class="dtpNav" onclick="DateTimePicker.moveMonth(1)">&gt;</span></div>';
            html += '<table class="dtpDays"><tr><th>' + this.calendarWeekAbbreviation + '</th>';
            for (var i = 1; i <= 7; i++)
                html += '<th>' + this.days[i % 7] + '</th>';
            html += '</tr>';
            var first = new Date(this.year, this.month, 1);
            var monday = new Date(this.year, this.month, 1 - (first.getDay() + 6) % 7);
            for (var w = 0; w < 6; w++) {
                var rowStart = new Date(monday.getFullYear(), monday.getMonth(), monday.getDate() + 7 * w);
                if (w > 0 && rowStart.getMonth() !== this.month)
                    break;
                html += '<tr><td class="dtpWeek">' + this.week(rowStart) + '</td>';
                for (var k = 0; k < 7; k++) {
                    var day = new Date(rowStart.getFullYear(), rowStart.getMonth(), rowStart.getDate() + k);
                    var css = day.getMonth() === this.month ? 'dtpDay' : 'dtpDay dtpOther';
                    if (day.toDateString() === this.date.toDateString())
                        css += ' dtpSelected';
                    html += '<td class="' + css + '" onclick="DateTimePicker.pickDay(' + day.getFullYear() + ', '
                        + day.getMonth() + ', ' + day.getDate() + ')">' + day.getDate() + '</td>';
                }
                html += '</tr>';
            }
            html += '</table>';
        }
        if (this.type !== 'date') {
            html += '<div class="dtpTime">' + this.select('dtpHour', 24, this.date.getHours()) + ':'
                + this.select('dtpMinute', 60, this.date.getMinutes()) + ' ' + this.clockValue + '</div>';
        }
        html += '<div class="dtpButtons"><button type="button" onclick="DateTimePicker.pickNow()">'
            + (this.type === 'date' ? this.buttonTodayValue : this.buttonNowValue)
            + '</button> <button type="button" onclick="DateTimePicker.hide()">X</button></div>';
        dge('DateTimePicker').innerHTML = html;
    },

    moveMonth: function (step) {
        var d = new Date(this.year, this.month + step, 1);
        this.year = d.getFullYear();
        this.month = d.getMonth();
        this.render();
    },

    pickDay: function (year, month, day) {
        this.date = new Date(year, month, day, this.date.getHours(), this.date.getMinutes());
        this.year = this.date.getFullYear();
        this.month = this.date.getMonth();
        this.write();
        if (this.type === 'date')
            this.hide();
        else
            this.render();
    },

    pickTime: function () {
        this.date.setHours(parseInt(dge('dtpHour').value, 10), parseInt(dge('dtpMinute').value, 10));
        this.write();
    },

    pickNow: function () {
        this.date = new Date();
        this.write();
        this.hide();
    }
};
