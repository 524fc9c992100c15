// Grids whose rows are edited in place (a changed select marks its row role="edit"): the save posts
// data = DataSet json {head: the page's fields outside the grid, records: the edited rows} to url and
// shows the answer {result, message}.

function saveTran(url, el) {
    postTran(url, $('#grid tr[role="edit"]'));
}

function saveTran_phone(url, el) {
    postTran(url, $('#grid li[role="edit"]'));
}

function postTran(url, rows) {
    var head = {};
    $('input[name], select[name], textarea[name]').not('#grid *').each(function () {
        if (this.type !== 'file' && this.type !== 'button' && this.type !== 'submit') head[this.name] = $(this).val();
    });
    var records = [];
    rows.each(function () {
        var record = {};
        $(this).find('td[role]').each(function () {
            record[$(this).attr('role')] = $(this).text().trim();
        });
        $(this).find('input[name], select[name], textarea[name]').each(function () {
            record[this.name] = $(this).val();
        });
        records.push(record);
    });
    $.post(url, {data: JSON.stringify({head: head, records: records})}, null, 'json')
        .done(function (answer) {
            $('#message').text(answer.message).show();
            if (answer.result) rows.removeAttr('role');
        })
        .fail(function (xhr) {
            $('#message').text('保存失败：' + xhr.status).show();
        });
}
