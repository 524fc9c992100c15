// Stand-in for the scan uploads of another module (FrmDriverEnclosure / FrmVehicleEnclosure): keeps the image, recognises nothing.
package site.obvoro.common.fpl.forms;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.mongo.MongoConfig;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.mis.core.IForm;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.bson.Document;
import org.bson.types.ObjectId;

import site.obvoro.common.MongoTable;

/**
 * upload: the posted file (multipart, any file field) goes to MongoOSS as "corp/objectId.suffix" and a document
 * {corp_no_, object_id_, file_stream_ (MD5), path_, name_, suffix_, site_, scan_type_ 0 (未识别), final_ false,
 * obj_type_, type_, obj_code_} into the ObjectEnclosure collection; the answer is json
 * {result, message, object_id_, path_, name_}. path_ is the relative link "FrmX.file?name=..." that serves the file.
 */
final class EnclosureScan {

    private EnclosureScan() {
    }

    static void upload(IForm form, String formId) throws IOException {
        HttpServletRequest request = form.getRequest();
        FileItem file = null;
        if (ServletFileUpload.isMultipartContent(request)) {
            try {
                List<FileItem> items = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request);
                file = items.stream().filter(item -> !item.isFormField() && item.getSize() > 0).findFirst().orElse(null);
            } catch (FileUploadException e) {
                answer(form, Map.of("result", false, "message", e.getMessage()));
                return;
            }
        }
        if (file == null) {
            answer(form, Map.of("result", false, "message", "请选择要上传的图片"));
            return;
        }
        byte[] data = file.get();
        String name = file.getName().replaceAll(".*[/\\\\]", "");
        int point = name.lastIndexOf('.');
        String suffix = point < 0 ? "" : name.substring(point + 1).toLowerCase();
        String objectId = new ObjectId().toHexString();
        String fileName = form.getCorpNo() + "/" + objectId + (suffix.isEmpty() ? "" : "." + suffix);
        MongoOSS.upload(fileName, new ByteArrayInputStream(data), null);
        String path = formId + ".file?name=" + URLEncoder.encode(fileName, StandardCharsets.UTF_8);

        Document doc = new Document();
        doc.append("corp_no_", form.getCorpNo()).append("object_id_", objectId)
                .append("file_stream_", md5(data)).append("path_", path).append("name_", name)
                .append("suffix_", suffix).append("site_", (long) data.length).append("scan_type_", 0)
                .append("final_", false).append("obj_type_", param(request, "objType"))
                .append("type_", param(request, "type")).append("obj_code_", param(request, "objCode"))
                .append("create_time_", new Datetime().toString());
        MongoConfig.getDatabase().getCollection(MongoTable.ObjectEnclosure()).insertOne(doc);

        Map<String, Object> items = new LinkedHashMap<>();
        items.put("result", true);
        items.put("message", "图片已上传，未识别到证件内容，请手动填写");
        items.put("object_id_", objectId);
        items.put("path_", path);
        items.put("name_", name);
        answer(form, items);
    }

    /** Serves a file kept by upload (parameter name). */
    static void download(IForm form) throws IOException {
        HttpServletResponse response = form.getResponse();
        String name = param(form.getRequest(), "name");
        if (name.isEmpty() || MongoOSS.findByName(name).isEmpty()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String suffix = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        response.setContentType(switch (suffix) {
            case "jpg", "jpeg" -> "image/jpeg";
            case "png", "gif", "bmp", "webp" -> "image/" + suffix;
            case "pdf" -> "application/pdf";
            default -> "application/octet-stream";
        });
        try (InputStream in = MongoOSS.download(name)) {
            in.transferTo(response.getOutputStream());
        }
    }

    private static String param(HttpServletRequest request, String name) {
        String value = request.getParameter(name);
        return value == null ? "" : value;
    }

    private static String md5(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private static void answer(IForm form, Map<String, Object> items) throws IOException {
        HttpServletResponse response = form.getResponse();
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().print(new Gson().toJson(items));
    }
}
