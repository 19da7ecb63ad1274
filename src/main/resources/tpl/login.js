/* login page: the interviewer chosen in #username with the password in #password */
function checkLogin() {
    var user = $('#username').val() || '0';
    var password = $('#password').val();
    if (sendNSCommand('checkLogin', user, password) === true) {
        sendNSCommand('loginOk');
    }
    else {
        $('#password').val('').addClass('error').focus();
    }
}

$('#password').on('keydown', function (e) {
    if (e.which === 13)
        checkLogin();
});
