// Fleet pages: the captain and its token belong to 托管/挂靠 fleets, so they are shown only for those.
function checkaffiliatedType() {
    var select = $('#affiliated_type_');
    function update() {
        var own = select.val() === '0';
        $('[role="payee_no_"], [role="captain_token_"]').toggle(!own);
    }
    select.on('change', update);
    update();
}
