// Car licence pages (FrmPCarRegistration.append2 / driveLicense / wayLicense / otherLicense): the save.

// Posts the fields of the page's form with the uploaded images (object_id_<n>) and the removed ones (uid_<n>):
// a new car (the append2 page, isAppend=1) to SvrPCarRegistration.append2, an existing one to
// saveCarcertificateNew; then opens the car (or backUrl).
function batchSave(carNo, backUrl) {
    var button = $('.filesButton');
    if (button.data('saving') || button.hasClass('uploading')) return;
    var head = enclosureFormHead(button.closest('form'), true);
    head.car_no_ = carNo;
    var append = head.isAppend === '1';
    saveEnclosureForm(button, append ? 'SvrPCarRegistration.append2' : 'SvrPCarRegistration.saveCarcertificateNew', head,
        function (data) {
            var url = backUrl || 'FrmPCarRegistration.modify';
            if (url === 'FrmPCarRegistration.modify') {
                var carNum = append && data.records && data.records.length ? data.records[0].car_num_ : head.car_num_;
                url += '?carNo=' + encodeURIComponent(carNo) + '&carNum=' + encodeURIComponent(carNum || '');
            }
            location.href = url;
        });
}
