// Province picker of a bank card box (UIEnclosureDom): html = spans with the province as value; a click on the
// province input (bank_area1_) opens them, a click on one fills the input.
function initSelectSiteDiv(html) {
    // the captain's bank page also carries a hidden bank_area1_ of the same id
    var input = $('[id="bank_area1_"]').not('[type="hidden"]');
    if (!input.length) return;
    var div = $(html).hide().insertAfter(input);
    input.on('click', function () {
        if (!input.prop('readonly')) div.toggle();
    });
    div.on('click', 'span', function () {
        input.val($(this).attr('value')).trigger('change');
        div.hide();
    });
}
