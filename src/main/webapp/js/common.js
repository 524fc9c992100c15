// Functions that the pages' Java code names: form submit, scroll memory and the pickers.

// Posts the form with an "opera" value (the pages test it to tell a save from a plain load).
function submitForm(formId, opera, action) {
    var form = document.getElementById(formId);
    if (!form) return;
    if (action) form.action = action;
    var input = form.querySelector('input[name="opera"]');
    if (!input) {
        input = document.createElement('input');
        input.type = 'hidden';
        input.name = 'opera';
        form.appendChild(input);
    }
    input.value = opera === undefined ? '' : opera;
    form.submit();
}

// Keeps the scroll position of an area across reloads of the same page.
function initScrollBarHistory(selector) {
    var el = selector.charAt(0) === '.' || selector.charAt(0) === '#'
        ? document.querySelector(selector) : document.getElementById(selector);
    if (!el) return;
    var key = 'scroll:' + location.pathname + ':' + selector;
    el.scrollTop = Number(sessionStorage.getItem(key) || 0);
    el.addEventListener('scroll', function () { sessionStorage.setItem(key, el.scrollTop); });
}

// Calls a service of this server; dataIn fields go into the head. Answers the dataOut json.
function callService(service, head, records) {
    return $.ajax({
        url: '/services/' + service, type: 'POST', contentType: 'application/json;charset=UTF-8',
        data: JSON.stringify({head: head || {}, records: records || []}), dataType: 'json'
    });
}

// A picker: ids is "codeInput[,nameInput]"; rows come from the service, filtered by the text typed.
function openPicker(ids, title, service, head, searchField, codeField, nameField, columns) {
    var inputs = ids.split(',');
    $('#pickerDialog').remove();
    var box = $('<div id="pickerDialog" style="position:fixed;left:10%;top:10%;width:80%;max-height:80%;overflow:auto;' +
        'background:#fff;border:1px solid #999;box-shadow:0 2px 10px #888;z-index:1000;padding:8px;"></div>');
    var bar = $('<div><b></b> <input type="search" placeholder="请输入查询条件"> <button type="button">查询</button> ' +
        '<button type="button">关闭</button></div>');
    bar.find('b').text(title);
    var table = $('<table class="dbgrid"><thead><tr></tr></thead><tbody></tbody></table>');
    $.each(columns, function (i, c) { table.find('thead tr').append($('<th>').text(c[1])); });
    box.append(bar).append(table);
    $('body').append(box);
    function load() {
        var dataIn = $.extend({}, head);
        var text = bar.find('input').val();
        if (text) dataIn[searchField] = text;
        callService(service, dataIn).done(function (data) {
            var body = table.find('tbody').empty();
            if (!data.ok) { body.append($('<tr><td></td></tr>').find('td').text(data.message).end()); return; }
            $.each(data.records, function (i, row) {
                var tr = $('<tr style="cursor:pointer">');
                $.each(columns, function (j, c) { tr.append($('<td>').text(row[c[0]] == null ? '' : row[c[0]])); });
                tr.on('click', function () {
                    $('#' + inputs[0]).val(row[codeField]).trigger('change');
                    if (inputs.length > 1) $('#' + inputs[1]).val(row[nameField]).trigger('change');
                    box.remove();
                });
                body.append(tr);
            });
        });
    }
    bar.find('button').eq(0).on('click', load);
    bar.find('button').eq(1).on('click', function () { box.remove(); });
    load();
}

// 车队长
function showPayeeDialog(ids, status, captainType) {
    var head = {};
    if (captainType) head.captain_type_ = captainType;
    openPicker(ids, '选择车队长', 'SvrCarCaptainSearch', head, 'captain_name_', 'captain_user_code_', 'captain_name_',
        [['captain_user_code_', '车队长代码'], ['captain_name_', '车队长姓名'], ['captain_phone_', '手机号']]);
}
