// Functions that the pages' Java code names: form submit, scroll memory and the pickers.

// Posts the form with an "opera" value (the pages test it to tell a save from a plain load; "submit" when none
// is given, as some pages take only a non-empty value for a save).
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
    input.value = opera === undefined ? 'submit' : opera;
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

// 供应商
function showSupDialogs(ids) {
    openPicker(ids, '选择供应商', 'TAppSupInfo.Search', {}, 'SearchText_', 'Code_', 'ShortName_',
        [['Code_', '供应商代码'], ['ShortName_', '简称'], ['Name_', '全称'], ['Contact_', '联系人']]);
}

// 车队
function showFleetDialog(ids) {
    openPicker(ids, '选择车队', 'SvrDept.download', {fleet_: true, Disable_: false}, 'SearchText_', 'Code_', 'Name_',
        [['Code_', '车队代码'], ['Name_', '车队名称']]);
}

// A grid's "内容" link: remembers the row (to scroll back to it) and opens the url.
function saveOperaLinkTo(url, recNo) {
    sessionStorage.setItem('operaRow:' + location.pathname, recNo);
    location.href = url;
}

// Tabs of a page: a link with data-tab shows the element with that id and hides its siblings.
function initTabModel() {
    $('[data-tab]').on('click', function () {
        var target = $('#' + $(this).data('tab'));
        target.show().siblings().hide();
        $(this).addClass('active').siblings().removeClass('active');
        return false;
    });
}

// Grid rows with a checkbox: a click on the row toggles its checkbox, a checked row is marked.
function trCheck() {
    $('.dbgrid tbody tr').each(function () {
        var tr = $(this);
        var box = tr.find('input[type="checkbox"]');
        if (!box.length) return;
        tr.toggleClass('checked', box.prop('checked'));
        box.on('change', function () { tr.toggleClass('checked', box.prop('checked')); });
        tr.on('click', function (e) {
            if (e.target === box[0] || $(e.target).closest('a').length) return;
            box.prop('checked', !box.prop('checked')).trigger('change');
        });
    });
}

// A picker's text input emptied by the user also empties the hidden code input next to it.
function clearNearHidden() {
    $('input[type="hidden"] + input[type="text"], input[type="hidden"] + input:not([type])').on('change', function () {
        if (!$(this).val()) $(this).prev('input[type="hidden"]').val('');
    });
}

// 车辆类型
function showCarTypeDialog(ids) {
    openPicker(ids, '选择车辆类型', 'SvrCarType.search', {}, 'name_', 'code_', 'name_',
        [['code_', '类型代码'], ['name_', '类型名称']]);
}

// 总部的分类（如车辆能源类型）：parentCode 为分类类型代码，corpNo 为分类所在帐套
function showCenterCategoryDialog(ids, parentCode, corpNo) {
    openPicker(ids, '选择分类', 'SvrCategoryCommon.search', {parent_code_: parentCode, corp_no_: corpNo, disable_: false},
        'name_', 'code_', 'name_', [['code_', '代码'], ['name_', '名称']]);
}

// 挂车（车辆编号、车牌号）
function showCarBodyDialog(ids) {
    openPicker(ids, '选择挂车', 'SvrPCarRegistration.getCarBody', {}, 'car_body_num_', 'car_no_', 'car_num_',
        [['car_num_', '车牌号'], ['plate_name_', '所有人']]);
}

// 货车头（车辆编号、车牌号）
function showCarHeadDialog(ids) {
    openPicker(ids, '选择车头', 'SvrPCarRegistration.getCarHead', {}, 'car_head_num_', 'car_no_', 'car_num_',
        [['car_num_', '车牌号'], ['plate_name_', '所有人']]);
}

// 未停用的司机（司机编号、姓名）
function showDriverInfoDialog(ids) {
    openPicker(ids, '选择司机', 'SvrDriverInfoSearch', {not_status_: '4'}, 'search_text_', 'driver_no_', 'name_',
        [['name_', '司机姓名'], ['phone_num_', '手机号']]);
}

// The page is shown on a phone (same rule as the server: the browser names itself Mobile, Android or iPhone).
function isPhone() {
    return /Mobile|Android|iPhone/.test(navigator.userAgent);
}

// The pages' scripts use jQuery's old .error(fn) (an image that fails to load): jQuery 3 dropped it.
if (!$.fn.error) {
    $.fn.error = function (fn) {
        return this.on('error', fn);
    };
}

// Upload pages: the fields of the save button's form, with the image boxes' object_id_<n> (new images) and
// uid_<n> (removed ones) joined as comma lists; withId also takes inputs that have only an id.
function enclosureFormHead(form, withId) {
    var head = {};
    form.find('input, select, textarea').each(function () {
        var key = withId ? this.name || this.id : this.name;
        if (!key || this.type === 'file' || this.type === 'button' || this.type === 'submit') return;
        if ((this.type === 'checkbox' || this.type === 'radio') && !this.checked) return;
        var value = $(this).val();
        if (/^(object_id_|uid_)\d+$/.test(key)) {
            if (value) head[key] = head[key] ? head[key] + ',' + value : value;
        } else {
            head[key] = value;
        }
    });
    return head;
}

// Upload pages: posts head to the service once at a time; a refusal is shown and its field_name_ focused,
// success hands the answer to onSaved.
function saveEnclosureForm(button, service, head, onSaved) {
    var tips = button.closest('form').find('.submitErrorTips');
    tips.text('');
    button.data('saving', true);
    callService(service, head)
        .done(function (data) {
            button.data('saving', false);
            if (!data.ok) {
                tips.text(data.message);
                $('#message').text(data.message).show();
                var field = data.records && data.records.length ? data.records[0].field_name_ : '';
                if (field) $('[name="' + field + '"]').focus();
                return;
            }
            onSaved(data);
        })
        .fail(function (xhr) {
            button.data('saving', false);
            tips.text('保存失败：' + xhr.status);
        });
}
