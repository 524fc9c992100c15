// Stand-in for the framework's JSON page: answers {"result": ok, "message": text} as application/json.
package cn.cerc.mis.core;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import com.google.gson.Gson;

public class JsonPage implements IPage {
    private final IForm form;
    private final Map<String, Object> items = new LinkedHashMap<>();

    public JsonPage(IForm form) {
        this.form = form;
    }

    /** Sets the result flag and its text; returns this. */
    public JsonPage setResultMessage(boolean result, String message) {
        items.put("result", result);
        items.put("message", message == null ? "" : message);
        return this;
    }

    @Override
    public String execute() throws Exception {
        HttpServletResponse response = form.getResponse();
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().print(new Gson().toJson(items));
        return null;
    }
}
