// Stand-in for the platform's sign-in on /login: corp number and user code (no password) of a user in s_userinfo.
package cn.cerc.mis.core;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoginServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /** GET shows the form; POST corp_no + user_code opens the session and redirects to "url". */
    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (request.getCharacterEncoding() == null)
            request.setCharacterEncoding("UTF-8");
        String url = request.getParameter("url");
        if (url == null || !url.startsWith("/") || url.startsWith("//"))
            url = request.getContextPath() + "/";
        String corpNo = trim(request.getParameter(SignIn.CORP_NO));
        String userCode = trim(request.getParameter(SignIn.USER_CODE));
        String message = "";
        if ("POST".equalsIgnoreCase(request.getMethod())) {
            if (corpNo.isEmpty() || userCode.isEmpty()) {
                message = "请输入帐套代码和用户帐号";
            } else if (SignIn.readUser(corpNo, userCode) == null) {
                message = String.format("帐套 %s 中没有用户 %s", corpNo, userCode);
            } else {
                SignIn.open(request, corpNo, userCode);
                response.sendRedirect(url);
                return;
            }
        }
        response.setCharacterEncoding("UTF-8");
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.println("<!DOCTYPE html>");
        out.println("<html><head><meta charset=\"UTF-8\"><title>登录</title></head><body>");
        out.printf("<form method=\"post\" action=\"%s/login\">%n", SignIn.escapeHtml(request.getContextPath()));
        out.printf("<input type=\"hidden\" name=\"url\" value=\"%s\">%n", SignIn.escapeHtml(url));
        out.printf("<p><label>帐套代码 <input name=\"%s\" value=\"%s\"></label></p>%n", SignIn.CORP_NO,
                SignIn.escapeHtml(corpNo));
        out.printf("<p><label>用户帐号 <input name=\"%s\" value=\"%s\"></label></p>%n", SignIn.USER_CODE,
                SignIn.escapeHtml(userCode));
        if (!message.isEmpty())
            out.printf("<p class=\"message\" style=\"color:red\">%s</p>%n", SignIn.escapeHtml(message));
        out.println("<p><button type=\"submit\">登录</button></p>");
        out.println("</form></body></html>");
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }
}
