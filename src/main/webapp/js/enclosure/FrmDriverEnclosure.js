// Driver document pages (FrmCorpDriver.append / idLicense / driverLicense / pqcLicense / bankLicense / designated...):
// the save button.

// Posts the fields of the page's form with the new images (object_id_<n>, comma list) and the removed ones
// (uid_<n>): a new driver (mode "append") to SvrCorpDriver.append, else to SvrDriverDetalis.saveDrivercertificateNew;
// then opens backUrl (with the driver's phone number and number when it has no parameters of its own).
function batchSave(driverNo, phoneNum, backUrl, mode) {
    var button = $('.filesButton');
    if (button.data('saving') || button.hasClass('uploading')) return;
    var form = button.closest('form');
    var head = {};
    form.find('input, select, textarea').each(function () {
        var key = this.name;
        if (!key || this.type === 'file' || this.type === 'button' || this.type === 'submit') return;
        if ((this.type === 'checkbox' || this.type === 'radio') && !this.checked) return;
        var value = $(this).val();
        if (/^(object_id_|uid_)\d+$/.test(key)) {
            if (value) head[key] = head[key] ? head[key] + ',' + value : value;
        } else {
            head[key] = value;
        }
    });
    head.driver_no_ = driverNo;
    var append = mode === 'append';
    var tips = form.find('.submitErrorTips');
    tips.text('');
    button.data('saving', true);
    callService(append ? 'SvrCorpDriver.append' : 'SvrDriverDetalis.saveDrivercertificateNew', head)
        .done(function (data) {
            button.data('saving', false);
            if (!data.ok) {
                tips.text(data.message);
                $('#message').text(data.message).show();
                var field = data.records && data.records.length ? data.records[0].field_name_ : '';
                if (field) $('[name="' + field + '"]').focus();
                return;
            }
            var url = backUrl || 'FrmCorpDriver.modify';
            if (url.indexOf('?') < 0) {
                url += '?phoneNum=' + encodeURIComponent(append ? head.phone_num_ : phoneNum)
                    + '&driverNo=' + encodeURIComponent(driverNo);
            }
            location.href = url;
        })
        .fail(function (xhr) {
            button.data('saving', false);
            tips.text('保存失败：' + xhr.status);
        });
}
