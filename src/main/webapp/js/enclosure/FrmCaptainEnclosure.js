// Captain ID card and bank card pages (FrmCaptainManage.idLicense / bankLicense): upload callbacks and the save.

// Fills the inputs with what the upload recognised (the answer of the upload page).
function fillCaptainFields(data, fields) {
    if (!data || typeof data !== 'object') return;
    $.each(fields, function (i, field) {
        if (data[field]) $('#' + field).val(data[field]).trigger('change');
    });
}

function uploadCaptainIDCardFront(data) {
    fillCaptainFields(data, ['captain_name_', 'identity_card_', 'identity_address_']);
}

function uploadCaptainIDCardReverse(data) {
    fillCaptainFields(data, ['valid_start_', 'valid_end_']);
}

function uploadCaptainBankCardFront(data) {
    fillCaptainFields(data, ['bank_name_', 'bank_card_']);
}

// Saves the fields of the page's form with the image boxes' object_id_<n> (new image) and uid_<n>/objCode_<n>
// (the saved image it replaces or that was removed), then returns to backUrl.
function batchSaveNew(el, objType, captainUserCode, backUrl) {
    var button = $(el);
    if (button.data('saving')) return;
    var head = {};
    // a field may be both a hidden input of the form and an input of the image box: the one holding a value counts
    $('#form').find('input, select, textarea').each(function () {
        var key = this.name || this.id;
        if (!key || this.type === 'file' || this.type === 'button' || this.type === 'submit') return;
        if (!(key in head) || $(this).val() !== '') head[key] = $(this).val();
    });
    head.captain_user_code_ = captainUserCode;
    button.data('saving', true);
    callService('SvrCarCaptain.saveCaptainCertificate', head).done(function (data) {
        button.data('saving', false);
        if (!data.ok) {
            $('#message').text(data.message).show();
            return;
        }
        alert(data.message || '保存成功');
        location.href = backUrl + (backUrl.indexOf('?') < 0 ? '?' : '&') + 'captainUserCode=' + encodeURIComponent(captainUserCode);
    }).fail(function (xhr) {
        button.data('saving', false);
        $('#message').text('保存失败：' + xhr.status).show();
    });
}
