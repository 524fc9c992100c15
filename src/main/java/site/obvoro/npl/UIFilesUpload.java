/*
 * Renders an image upload widget for one attachment object type as HTML: a strip of thumbnails
 * keyed by uid, a large preview of the selected image, action buttons, and a list of form fields
 * below. Callers fill the images map, pick currentIndex and set read-only and upload options
 * before output runs. The constructor registers the client-side script and stylesheets with the
 * enclosing page. Field values live in a one-row DataSet: readAll copies request parameters into
 * that row by field name, and setDataRow copies an external row into it.
 */
package site.obvoro.npl;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.DataSetSource;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import site.obvoro.common.ui.page.UIPage;
import site.obvoro.npl.entity.PAccessorysEntity;

public class UIFilesUpload extends UIComponent implements DataSetSource {

    /**
     * Fields registered through addComponent, rendered in insertion order as list items after the
     * preview and read back from the request by field name in readAll.
     */
    private List<AbstractField> fields = new ArrayList<>();
    /**
     * Maps an image uid to its image source; LinkedHashMap keeps insertion order, so the position
     * counted in output, which currentIndex refers to, is the order images were added.
     */
    private Map<String, String> images = new LinkedHashMap<>();
    /**
     * Zero-based position in images of the thumbnail marked current and shown in the preview; when
     * it matches no entry, no thumbnail is marked and the preview falls back to defaultImage.
     */
    private int currentIndex = 0;
    /**
     * Holds a single row, appended in the constructor, so getDataRow always has a current record
     * to read or write.
     */
    private DataSet dataSet;
    private boolean readonly = false;
    private String defaultImage;
    private String uploadUrl;
    /**
     * Set only when an enclosing UIPage is found; readAll does nothing while it is null.
     */
    private UIPage page;
    private PAccessorysEntity.ObjType objType;
    /**
     * Passed as a quoted string argument to the client-side reidentifyImage handler.
     */
    private String reidentifyImageSevice;
    /**
     * Description: 是否启用设置图片为主图的功能 默认否
     */
    private boolean enableSetMainImage = false;
    /**
     * Defaults to true, so the re-identify button appears in editable mode unless it is switched
     * off.
     */
    private boolean openIdentification = true;

    public UIFilesUpload(UIComponent owner, PAccessorysEntity.ObjType objType, String defaultImage) {
        super(owner);
        this.defaultImage = defaultImage;
        this.setObjType(objType);
        dataSet = new DataSet();
        // The append creates the one record that getDataRow, setDataRow and readAll all work on.
        dataSet.append();

        // 将JS、CSS加入到页面中
        UIPage page = (UIPage) findOwner(UIPage.class);
        if (page != null) {
            this.page = page;
            page.addCssFile("css/ui/UIFilesUpload.css");
            // The PC stylesheet is layered on top of the shared one only for non-phone pages.
            if (!page.isPhone()) {
                page.addCssFile("css/ui/UIFilesUpload-pc.css");
            }
            page.addScriptFile("js/ui/UIFilesUpload.js");
        }
    }

    @Override
    public void output(HtmlWriter html) {
        var cssClass = getCssClass();
        html.println("<div class='filesUpload%s'>", Utils.isEmpty(cssClass) ? "" : " " + cssClass);
        html.println("<input type='file' name='file' onchange='fileInputChangeEvent(this)' />");
        html.println("<div class='filesTitle'>%s</div>", objType.name());

        html.println("<div class='imageBox'>");
        html.println("<div class='imageTitle'>");
        html.println("<ul>");
        html.print("<li class='add empty'>");
        // Derived from the enum ordinal, e.g. ordinal 2 gives object_id_2, so widgets for
        // different object types on one page post under different names; deleteImage receives the
        // same name.
        String objectId = "object_id_" + objType.ordinal();
        if (!readonly) {
            html.println("<input type='hidden' name='%s' />", objectId);
        }
        // The first item is always the add slot showing defaultImage, written before any stored
        // image.
        html.print("<img src='%s'/></li>", defaultImage);

        // 图片循环展示区域
        String currentUid = "";
        if (images.size() > 0) {
            int i = 0;
            // i counts position in map order; the entry whose position equals currentIndex gets
            // class current and its uid is kept for the preview.
            for (var uid : images.keySet()) {
                html.print("<li");
                if (i == currentIndex) {
                    html.print(" class='current'");
                    currentUid = uid;
                }
                html.println(">");
                if (!readonly) {
                    html.println("<input type='hidden' name='%s' />", objectId);
                }
                html.println("<img src='%s' data-uid='%s' /></li>", images.get(uid), uid);
                i++;
            }
        } else {
            // With no images, a placeholder showing defaultImage is marked current, so the strip
            // still has a selected entry.
            html.print("<li class='current append empty'>");
            if (!readonly) {
                html.println("<input type='hidden' name='%s' />", objectId);
            }
            html.print("<img src='%s' /></li>", defaultImage);
        }
        html.println("</ul>");

        if (!readonly) {
            html.println("<button type='button' onclick='addFileUpload(this)'>增加</button>");
        }
        html.println("</div>");

        // 当前图片显示区域
        String currentImage = defaultImage;
        // currentUid stays empty when currentIndex matched no entry, e.g. currentIndex 5 with 3
        // images, so the preview keeps defaultImage.
        if (currentIndex < images.size() && Utils.isNotEmpty(currentUid)) {
            currentImage = images.get(currentUid);
        }
        html.print("<div data-path='%s' class='imageShow", uploadUrl);
        if (images.size() == 0) {
            html.print(" empty");
            if (this.readonly) {
                html.print(" readonly");
            }
        }
        html.println("'>");
        html.print("<img src='%s' id=\"preImg\" class='preImg'/>", currentImage);
        html.println("</div>");

        html.print("<div class='imageOpera");
        // The operation bar gets class empty when there are no images or the widget is read-only;
        // its buttons are written only when editable.
        if (images.size() == 0 || this.readonly) {
            html.print(" empty");
        }
        html.print("'>");
        if (!readonly) {
            // 添加重新上传与删除按钮
            html.print("<div>");
            html.print("<span onclick='reuploadImage(this)'>重新上传</span>");

            if (enableSetMainImage) {
                html.print("<span onclick='updateMainImage(this)'>设为主图</span>");
            }
            html.print("</div>");

            html.print("<div><span onclick='deleteImage(this, \"%s\")'>删除</span>", objectId);

            if (isOpenIdentification()) {
                html.print(String.format("<span onclick='reidentifyImage(this, \"%s\")'>重新识别</span>",
                        this.reidentifyImageSevice));
            }
            html.print("</div>");
        }
        html.print("</div>");
        html.println("</div>");

        // 显示字段
        html.println("<ul>");
        for (var field : fields) {
            html.print("<li>");
            // Only the read-only case is pushed into each field; in editable mode each field keeps
            // its own setting.
            if (readonly) {
                field.setReadonly(readonly);
            }
            field.output(html);
            html.print("</li>");
        }
        html.println("</ul>");
        html.println("</div>");
    }

    public List<AbstractField> getFields() {
        return fields;
    }

    /**
     * Only AbstractField children are collected; other components are not added here, and this
     * widget, not the child, is returned.
     */
    public UIComponent addComponent(UIComponent child) {
        if (child instanceof AbstractField field) {
            this.fields.add(field);
        }
        return this;
    }

    public Map<String, String> getImages() {
        return images;
    }

    /**
     * Putting an existing uid replaces its source but keeps its original position in the strip.
     */
    public UIFilesUpload addImages(String uid, String image) {
        this.images.put(uid, image);
        return this;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public UIFilesUpload setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
        return this;
    }

    public DataRow getDataRow() {
        return dataSet.current();
    }

    /**
     * Copies every field of the given row into the internal single record.
     */
    public UIFilesUpload setDataRow(DataRow dataRow) {
        dataSet.copyRecord(dataRow, dataRow.fields());
        return this;
    }

    public boolean readonly() {
        return readonly;
    }

    public UIFilesUpload setReadonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    public String getDefaultImage() {
        return defaultImage;
    }

    public UIFilesUpload setDefaultImage(String defaultImage) {
        this.defaultImage = defaultImage;
        return this;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public UIFilesUpload setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
        return this;
    }

    /**
     * For each registered field, reads the request parameter named after the field and stores it
     * in the current row under that name; an absent parameter is stored as null.
     */
    public void readAll() {
        if (this.page != null) {
            HttpServletRequest request = this.page.getForm().getRequest();
            for (AbstractField field : this.fields) {
                this.getDataRow().setValue(field.getField(), request.getParameter(field.getField()));
            }
        }
    }

    public PAccessorysEntity.ObjType getObjType() {
        return objType;
    }

    public UIFilesUpload setObjType(PAccessorysEntity.ObjType objType) {
        this.objType = objType;
        return this;
    }

    public Optional<DataSet> getDataSet() {
        return Optional.ofNullable(dataSet);
    }

    public void setReidentifyImageSevice(String reidentifyImageSevice) {
        this.reidentifyImageSevice = reidentifyImageSevice;
    }

    public boolean isEnableSetMainImage() {
        return enableSetMainImage;
    }

    public UIFilesUpload setEnableSetMainImage(boolean enableSetMainImage) {
        this.enableSetMainImage = enableSetMainImage;
        return this;
    }

    public boolean isOpenIdentification() {
        return openIdentification;
    }

    public void setOpenIdentification(boolean openIdentification) {
        this.openIdentification = openIdentification;
    }
}
