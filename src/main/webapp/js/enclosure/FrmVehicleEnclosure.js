// Car licence pages (FrmPCarRegistration.append2 / driveLicense / wayLicense / otherLicense): the save.

// Posts the fields of the page's form with the uploaded images (object_id_<n>) and the removed ones (uid_<n>):
// a new car (the append2 page, isAppend=1) to SvrPCarRegistration.append2, an existing one to
// saveCarcertificateNew; then opens the car (or backUrl).
function batchSave(carNo, backUrl) {
    var button = $('.filesButton');
    if (button.data('saving') || button.hasClass('uploading')) return;
    var form = button.closest('form');
    var head = {};
    form.find('input, select, textarea').each(function () {
        var key = this.name || this.id;
        if (!key || this.type === 'file' || this.type === 'button' || this.type === 'submit') return;
        if ((this.type === 'checkbox' || this.type === 'radio') && !this.checked) return;
        var value = $(this).val();
        if (/^(object_id_|uid_)\d+$/.test(key)) {
            if (value) head[key] = head[key] ? head[key] + ',' + value : value;
        } else {
            head[key] = value;
        }
    });
    head.car_no_ = carNo;
    var append = head.isAppend === '1';
    var tips = form.find('.submitErrorTips');
    tips.text('');
    button.data('saving', true);
    callService(append ? 'SvrPCarRegistration.append2' : 'SvrPCarRegistration.saveCarcertificateNew', head)
        .done(function (data) {
            button.data('saving', false);
            if (!data.ok) {
                tips.text(data.message);
                $('#message').text(data.message).show();
                var field = data.records && data.records.length ? data.records[0].field_name_ : '';
                if (field) $('[name="' + field + '"]').focus();
                return;
            }
            var url = backUrl || 'FrmPCarRegistration.modify';
            if (url === 'FrmPCarRegistration.modify') {
                var carNum = append && data.records && data.records.length ? data.records[0].car_num_ : head.car_num_;
                url += '?carNo=' + encodeURIComponent(carNo) + '&carNum=' + encodeURIComponent(carNum || '');
            }
            location.href = url;
        })
        .fail(function (xhr) {
            button.data('saving', false);
            tips.text('保存失败：' + xhr.status);
        });
}
