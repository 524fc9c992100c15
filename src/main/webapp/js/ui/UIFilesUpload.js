// Image uploaders of the document pages (site.obvoro.npl.UIFilesUpload, one .filesUpload box per document side).
// A box holds thumbnails (li: a hidden object_id_<n> input and an img; a saved image has data-uid), the preview
// (.imageShow, data-path = the scan upload URL) and its buttons. A new upload puts the object id answered by the
// upload page into its li's hidden input; a removed saved image goes into the hidden input uid_<n>. batchSave posts both.

function filesUploadBox(el) {
    return $(el).closest('.filesUpload');
}

function filesUploadCurrent(box) {
    return box.find('.imageTitle li.current');
}

// The name of the box's object id inputs, e.g. "object_id_2".
function filesUploadName(box) {
    return box.find('input[name^="object_id_"]').first().attr('name');
}

function filesUploadShow(box, li) {
    box.find('.imageTitle li').removeClass('current');
    li.addClass('current');
    box.find('.preImg').attr('src', li.find('img').attr('src'));
    var empty = li.hasClass('empty');
    box.find('.imageShow').toggleClass('empty', empty);
    box.find('.imageOpera').toggleClass('empty', empty);
}

function filesUploadMessage(text) {
    $('#message').text(text).show();
}

// A saved image (data-uid) taken off the page is deleted on save.
function filesUploadRemoved(box, li) {
    var uid = li.find('img').attr('data-uid');
    if (!uid) return;
    var name = filesUploadName(box).replace('object_id_', 'uid_');
    var input = box.find('input[name="' + name + '"]');
    if (!input.length) input = $('<input type="hidden">').attr('name', name).appendTo(box);
    input.val(input.val() ? input.val() + ',' + uid : uid);
}

// Posts one file to url (multipart, field "file"); done(answer) when the page answers result=true.
function filesUploadPost(url, file, done) {
    var data = new FormData();
    data.append('file', file);
    var button = $('.filesButton').addClass('uploading');
    $.ajax({url: url, type: 'POST', data: data, processData: false, contentType: false, dataType: 'json'})
        .done(function (answer) {
            if (!answer.result) {
                filesUploadMessage(answer.message);
                return;
            }
            done(answer);
            if (answer.message) filesUploadMessage(answer.message);
        })
        .fail(function (xhr) {
            filesUploadMessage('上传失败：' + xhr.status);
        })
        .always(function () {
            button.removeClass('uploading');
        });
}

// 增加: a new image
function addFileUpload(button) {
    var box = filesUploadBox(button);
    box.data('mode', 'add');
    box.find('input[type="file"]').val('').trigger('click');
}

// 重新上传: a new image in place of the current one
function reuploadImage(span) {
    var box = filesUploadBox(span);
    box.data('mode', 'replace');
    box.find('input[type="file"]').val('').trigger('click');
}

function fileInputChangeEvent(input) {
    if (!input.files || !input.files.length) return;
    var box = filesUploadBox(input);
    var mode = box.data('mode') || 'add';
    filesUploadPost(box.find('.imageShow').attr('data-path'), input.files[0], function (answer) {
        var li = filesUploadCurrent(box);
        if (mode === 'replace' && li.length && !li.hasClass('empty')) {
            filesUploadRemoved(box, li);
        } else {
            li = box.find('.imageTitle li.append.empty');
            if (li.length) {
                li.removeClass('append empty');
            } else {
                li = $('<li><input type="hidden"><img></li>');
                li.find('input').attr('name', filesUploadName(box));
                box.find('.imageTitle ul').append(li);
            }
        }
        li.find('input[type="hidden"]').val(answer.object_id_);
        li.find('img').attr('src', answer.path_).removeAttr('data-uid');
        filesUploadShow(box, li);
    });
}

// 删除: the current image leaves the page (a saved one is deleted on save)
function deleteImage(span, objectIdName) {
    var box = filesUploadBox(span);
    var li = filesUploadCurrent(box);
    if (!li.length || li.hasClass('empty')) return;
    filesUploadRemoved(box, li);
    var next = li.next('li');
    if (!next.length) next = li.prev('li:not(.add)');
    li.remove();
    if (!next.length) {
        next = $('<li class="append empty"><input type="hidden"><img></li>');
        next.find('input').attr('name', objectIdName);
        next.find('img').attr('src', box.find('.imageTitle li.add img').attr('src'));
        box.find('.imageTitle ul').append(next);
    }
    filesUploadShow(box, next);
}

// 设为主图: a saved image becomes the main one at once; a new one is saved last, which makes it the main one
function updateMainImage(span) {
    var box = filesUploadBox(span);
    var li = filesUploadCurrent(box);
    if (!li.length || li.hasClass('empty')) return;
    var uid = li.find('img').attr('data-uid');
    if (!uid) {
        li.appendTo(li.parent());
        filesUploadMessage('保存后设为主图');
        return;
    }
    var params = new URLSearchParams(box.find('.imageShow').attr('data-path').split('?')[1] || '');
    callService('SvrEnclosure.modifyReplacement', {
        obj_code_: params.get('objCode'), type_: params.get('type'), obj_type_: params.get('objType'),
        path_: li.find('img').attr('src')
    }).done(function (data) {
        filesUploadMessage(data.ok ? '已设为主图' : data.message);
    });
}

// 重新识别: the current image is scanned again (service = the scan page, e.g. FrmDriverEnclosure.ocrScan_re)
function reidentifyImage(span, service) {
    var box = filesUploadBox(span);
    var li = filesUploadCurrent(box);
    if (!li.length || li.hasClass('empty')) return;
    var path = box.find('.imageShow').attr('data-path');
    var query = path.split('?')[1] || '';
    var url = service && service !== 'null' ? service + '?' + query : path.replace('ocrScan_new', 'ocrScan_re');
    fetch(li.find('img').attr('src')).then(function (response) {
        return response.blob();
    }).then(function (blob) {
        var suffix = (blob.type.split('/')[1] || 'jpg').replace('jpeg', 'jpg');
        filesUploadPost(url, new File([blob], 'image.' + suffix, {type: blob.type}), function () {
        });
    });
}

$(function () {
    $('.filesButton').removeClass('disabled');
    $(document).on('click', '.filesUpload .imageTitle li', function () {
        var li = $(this);
        var box = filesUploadBox(li);
        if (li.hasClass('add')) {
            if (box.find('button[onclick^="addFileUpload"]').length) addFileUpload(li);
            return;
        }
        filesUploadShow(box, li);
    });
});
