// Driver document pages (FrmCorpDriver.append / idLicense / driverLicense / pqcLicense / bankLicense / designated...):
// the save button.

// Posts the fields of the page's form with the new images (object_id_<n>, comma list) and the removed ones
// (uid_<n>): a new driver (mode "append") to SvrCorpDriver.append, else to SvrDriverDetalis.saveDrivercertificateNew;
// then opens backUrl (with the driver's phone number and number when it has no parameters of its own).
function batchSave(driverNo, phoneNum, backUrl, mode) {
    var button = $('.filesButton');
    if (button.data('saving') || button.hasClass('uploading')) return;
    var head = enclosureFormHead(button.closest('form'), false);
    head.driver_no_ = driverNo;
    var append = mode === 'append';
    saveEnclosureForm(button, append ? 'SvrCorpDriver.append' : 'SvrDriverDetalis.saveDrivercertificateNew', head,
        function () {
            var url = backUrl || 'FrmCorpDriver.modify';
            if (url.indexOf('?') < 0) {
                url += '?phoneNum=' + encodeURIComponent(append ? head.phone_num_ : phoneNum)
                    + '&driverNo=' + encodeURIComponent(driverNo);
            }
            location.href = url;
        });
}
