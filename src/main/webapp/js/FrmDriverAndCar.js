// Driver and car detail pages. (saveOperaLinkTo and initTabModel are in common.js: the list pages call them too.)

// 收款类型: enable = true makes the designated payee receive the money, false the driver himself; then reloads.
function updatePayee(driverNo, enable) {
    callService('SvrDriverDetalis.saveDrivercertificateNew', {driver_no_: driverNo, enable_designated_: enable})
        .done(function (data) {
            if (!data.ok) {
                $('#message').text(data.message).show();
                return;
            }
            location.reload();
        });
}
