// Document image boxes built by site.obvoro.npl.UIEnclosureDom (one .uploadDiv per document side, keyed by the
// ObjType ordinal n): a file input type_<n>, the image area #imagesDiv, a hidden object_id_<n> in the fields'
// .contentItemForm[role=n]. A new image goes to the scan upload page and its object id into object_id_<n>; a
// removed saved image goes into uid_<n> / objCode_<n>. The page's save posts them.

var enclosureBoxes = {};

function enclosureUploadDiv(objType) {
    return $('input[type="file"][name="type_' + objType + '"]').closest('.uploadDiv');
}

function enclosureForm(objType) {
    return $('.contentItemForm[role="' + objType + '"]');
}

function enclosureHidden(objType, name, value) {
    var form = enclosureForm(objType);
    var input = form.find('input[name="' + name + '"]');
    if (!input.length) input = $('<input type="hidden">').attr('name', name).appendTo(form);
    input.val(value);
}

// The file input of the box uploads what the user picks.
function initObjTypeInputTest(objType) {
    $('input[type="file"][name="type_' + objType + '"]').on('change', function () {
        if (!this.files || !this.files.length) return;
        var box = enclosureBoxes[objType] || {};
        var params = $.param({objType: objType, type: box.type, upType: 'add', objCode: box.objCode || '',
            corpNoWant: box.corpNoWant || ''});
        // 7 = PAccessorysEntity.Type.车辆
        var page = String(box.type) === '7' ? 'FrmVehicleEnclosure' : 'FrmDriverEnclosure';
        var data = new FormData();
        data.append('file', this.files[0]);
        $.ajax({url: page + '.ocrScan_new?' + params, type: 'POST', data: data, processData: false,
            contentType: false, dataType: 'json'})
            .done(function (answer) {
                if (answer.message) $('#message').text(answer.message).show();
                if (!answer.result) return;
                var div = enclosureUploadDiv(objType);
                var area = div.find('#imagesDiv');
                var img = area.find('img');
                if (img.attr('data-uid')) {
                    enclosureHidden(objType, 'uid_' + objType, img.attr('data-uid'));
                    enclosureHidden(objType, 'objCode_' + objType, box.objCode || '');
                }
                if (!img.length) img = $('<img>').appendTo(area);
                img.attr('src', answer.path_).removeAttr('data-uid');
                area.addClass('noBefore');
                div.find('.uploadBtnBox a').attr('href', answer.path_).addClass('openClick');
                $('#object_id_' + objType).val(answer.object_id_);
                if (typeof box.callback === 'function') box.callback(answer);
            })
            .fail(function (xhr) {
                $('#message').text('上传失败：' + xhr.status).show();
            });
    });
}

// Remembers the document kind (PAccessorysEntity.Type ordinal) and the function called after an upload.
function setImgData(objType, type, callback) {
    enclosureBoxes[objType] = $.extend(enclosureBoxes[objType] || {}, {type: type, callback: callback});
}

// Click on the image area (el = the area; an image already there is only looked at) or on 点击替换 (el empty).
function imgClick(objType, el, objCode, corpNoWant, type, callback) {
    if (el && $(el).find('img').length) return;
    enclosureBoxes[objType] = $.extend(enclosureBoxes[objType] || {},
        {objCode: objCode, corpNoWant: corpNoWant, type: type, callback: callback || (enclosureBoxes[objType] || {}).callback});
    $('input[type="file"][name="type_' + objType + '"]').val('').trigger('click');
}

// 删除: the image leaves the box; a saved one (uid) is deleted on save.
function deleteImg(objType, uid, objCode, corpNoWant, el) {
    var div = enclosureUploadDiv(objType);
    var img = div.find('#imagesDiv img');
    var saved = img.attr('data-uid') || uid;
    if (saved) {
        enclosureHidden(objType, 'uid_' + objType, saved);
        enclosureHidden(objType, 'objCode_' + objType, objCode);
    }
    img.remove();
    div.find('#imagesDiv').removeClass('noBefore');
    $('#object_id_' + objType).val('');
    div.find('.uploadBtnBox a').attr('href', '').removeClass('openClick');
    $(el).removeClass('openClick');
}

// 下载: the link (href = the image) saves the file; without an image nothing happens.
function downloadImage() {
    var link = window.event ? window.event.currentTarget || window.event.target : null;
    if (!link) return;
    if (!$(link).attr('href')) {
        window.event.preventDefault();
        return;
    }
    link.setAttribute('download', '');
}
