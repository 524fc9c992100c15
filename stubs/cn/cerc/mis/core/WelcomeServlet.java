// Stand-in for the platform's menu on the site root: the @Webform forms the signed-in user's permissions allow, by group.
package cn.cerc.mis.core;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.ClassUtils;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Webform;

public class WelcomeServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /** Without a session: the sign-in page, which comes back here. Else the menu, each form linked to /forms/FormId. */
    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String corpNo = SignIn.corpNo(request);
        String userCode = SignIn.userCode(request);
        DataRow user = SignIn.readUser(corpNo, userCode);
        if (user == null) {
            SignIn.close(request);
            response.sendRedirect(request.getContextPath() + "/login");
            return;
        }
        List<Class<?>> forms = new ArrayList<>();
        for (String name : Application.getContext().getBeanNamesForAnnotation(Webform.class)) {
            Class<?> clazz = ClassUtils.getUserClass(Application.getContext().getType(name));
            if (IForm.class.isAssignableFrom(clazz)
                    && FormServlet.refusedPermission(clazz, "", user.getString("Permissions_")) == null)
                forms.add(clazz);
        }
        forms.sort(Comparator.comparing(Class::getSimpleName));
        response.setCharacterEncoding("UTF-8");
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.println("<!DOCTYPE html>");
        out.printf("<html><head><meta charset=\"UTF-8\"><title>菜单</title></head><body>%n<p>%s %s</p>%n",
                SignIn.escapeHtml(corpNo), SignIn.escapeHtml(user.getString("Name_")));
        for (MenuGroupEnum group : MenuGroupEnum.values()) {
            List<Class<?>> items = forms.stream().filter(item -> item.getAnnotation(Webform.class).group() == group).toList();
            if (items.isEmpty())
                continue;
            out.printf("<h3>%s</h3>%n<ul>%n", group.name());
            for (Class<?> item : items)
                out.printf("<li><a href=\"%s/forms/%s\">%s</a></li>%n", SignIn.escapeHtml(request.getContextPath()),
                        item.getSimpleName(), SignIn.escapeHtml(item.getAnnotation(Webform.class).name()));
            out.println("</ul>");
        }
        if (forms.isEmpty())
            out.println("<p>您没有可以打开的页面</p>");
        out.println("</body></html>");
    }
}
