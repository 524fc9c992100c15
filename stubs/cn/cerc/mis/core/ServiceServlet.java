// Stand-in for the framework's service endpoint on /services/*: POST dataIn (DataSet json), answers dataOut json with ok/message.
package cn.cerc.mis.core;

import java.io.BufferedReader;
import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.ClassUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.Session;
import cn.cerc.mis.client.ServiceSign;

public class ServiceServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /**
     * /services/SvrX.method for the signed-in user. dataIn: request parameter "dataIn" or the request
     * body, as DataSet json. Answer: the dataOut json plus "ok" (boolean) and "message"; a method or
     * service whose @Permission the user lacks is refused as the form dispatcher refuses it (403).
     */
    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (request.getCharacterEncoding() == null)
            request.setCharacterEncoding("UTF-8");
        if (!"POST".equalsIgnoreCase(request.getMethod())) {
            writeJson(response, HttpServletResponse.SC_METHOD_NOT_ALLOWED, false, "POST only", null);
            return;
        }
        String corpNo = SignIn.corpNo(request);
        String userCode = SignIn.userCode(request);
        DataRow user = SignIn.readUser(corpNo, userCode);
        if (user == null) {
            writeJson(response, HttpServletResponse.SC_UNAUTHORIZED, false, "请先登录", null);
            return;
        }
        String target = SignIn.target(request);
        Application.ServiceTarget named = Application.findService(target);
        String refused = named == null ? null : FormServlet.refusedPermission(
                ClassUtils.getUserClass(Application.getContext().getType(named.beanName())), named.method(),
                user.getString("Permissions_"));
        if (refused != null) {
            writeJson(response, HttpServletResponse.SC_FORBIDDEN, false, FormServlet.REFUSED + refused, null);
            return;
        }
        String json = request.getParameter("dataIn");
        if (json == null) {
            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = request.getReader()) {
                String line;
                while ((line = reader.readLine()) != null)
                    body.append(line).append('\n');
            }
            json = body.toString().trim();
        }
        DataSet dataIn = new DataSet();
        if (!json.isEmpty())
            dataIn.setJson(json);
        ServiceSign result;
        try (Session session = new Session(corpNo, userCode, user.getString("Name_"))) {
            result = new ServiceSign(target).callLocal(new Handle(session), dataIn);
        }
        writeJson(response, HttpServletResponse.SC_OK, result.isOk(), result.message(), result.dataOut());
    }

    private static void writeJson(HttpServletResponse response, int status, boolean ok, String message, DataSet dataOut)
            throws IOException {
        JsonObject answer = dataOut == null ? new JsonObject() : JsonParser.parseString(dataOut.json()).getAsJsonObject();
        answer.addProperty("ok", ok);
        answer.addProperty("message", message == null ? "" : message);
        response.setStatus(status);
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().print(answer.toString());
    }
}
