// Stand-in for the framework's page dispatcher on /forms/*: /forms/FrmX[.method] runs that method of the form bean frmX.
package cn.cerc.mis.core;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ClassUtils;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Session;
import cn.cerc.mis.security.Permission;

public class FormServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger log = LoggerFactory.getLogger(FormServlet.class);
    static final String REFUSED = "您没有执行此操作的权限：";

    /** Serves GET and POST; callable from tests with mock request/response once Application has a context. */
    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (request.getCharacterEncoding() == null)
            request.setCharacterEncoding("UTF-8");
        String target = SignIn.target(request);
        int point = target.indexOf('.');
        String formId = point < 0 ? target : target.substring(0, point);
        String funcId = point < 0 ? "" : target.substring(point + 1);

        String corpNo = SignIn.corpNo(request);
        String userCode = SignIn.userCode(request);
        DataRow user = SignIn.readUser(corpNo, userCode);
        if (user == null) {
            SignIn.close(request);
            String url = request.getRequestURI() + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
            response.sendRedirect(request.getContextPath() + "/login?url=" + URLEncoder.encode(url, StandardCharsets.UTF_8));
            return;
        }

        String beanName = Application.findBeanName(formId);
        Object bean = beanName == null ? null : Application.getContext().getBean(beanName);
        if (!(bean instanceof IForm form)) {
            writePage(response, HttpServletResponse.SC_NOT_FOUND, "找不到页面", "找不到页面 " + formId);
            return;
        }

        try (Session session = new Session(corpNo, userCode, user.getString("Name_"))) {
            form.setSession(session);
            form.setRequest(request);
            form.setResponse(response);
            String refused = refusedPermission(ClassUtils.getUserClass(bean), funcId, user.getString("Permissions_"));
            if (refused != null) {
                writePage(response, HttpServletResponse.SC_FORBIDDEN, "没有权限", REFUSED + refused);
                return;
            }
            form._call(funcId);
        } catch (Exception e) {
            log.warn("{} failed: {}", target, e.getMessage(), e);
            if (!response.isCommitted()) {
                response.reset();
                String message = e.getMessage() == null ? e.toString() : e.getMessage();
                writePage(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "执行出错", message);
            }
        }
    }

    /**
     * The @Permission code (on the class, or on its public methods named funcId, "execute" when empty)
     * that the user's permissions do not hold, or null when allowed. Forms, services and the menu use it.
     */
    static String refusedPermission(Class<?> clazz, String funcId, String permissions) {
        Permission onClass = AnnotationUtils.findAnnotation(clazz, Permission.class);
        if (onClass != null && !SignIn.allows(permissions, onClass.value()))
            return onClass.value();
        String name = funcId.isEmpty() ? "execute" : funcId;
        for (Method method : clazz.getMethods()) {
            Permission onMethod = method.getName().equals(name) ? AnnotationUtils.findAnnotation(method, Permission.class) : null;
            if (onMethod != null && !SignIn.allows(permissions, onMethod.value()))
                return onMethod.value();
        }
        return null;
    }

    static void writePage(HttpServletResponse response, int status, String title, String message) throws IOException {
        response.setStatus(status);
        response.setCharacterEncoding("UTF-8");
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().printf("<!DOCTYPE html>%n<html><head><meta charset=\"UTF-8\"><title>%s</title></head>"
                + "<body><h3>%s</h3><p class=\"message\">%s</p><p><a href=\"javascript:history.back()\">返回</a></p>"
                + "</body></html>%n", SignIn.escapeHtml(title), SignIn.escapeHtml(title), SignIn.escapeHtml(message));
    }
}
