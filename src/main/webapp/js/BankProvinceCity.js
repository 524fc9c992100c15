// Bank province and city of a captain: a city belongs to one province, so choosing another province clears the city.
function changeProvince(province) {
    var city = $('#bank_area2_');
    if (!city.length) return;
    var last = city.data('province');
    if (last !== undefined && last !== province) city.val('');
    city.data('province', province);
    $('#bank_area1_').off('change.province').on('change.province', function () {
        changeProvince($(this).val());
    });
}
