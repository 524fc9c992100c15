// Stand-in for the platform's sign-in: the signed-in corp/user of a request (HttpSession) and its s_userinfo record.
package cn.cerc.mis.core;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.Session;
import cn.cerc.db.mysql.MysqlQuery;

public class SignIn {
    public static final String CORP_NO = "corp_no";
    public static final String USER_CODE = "user_code";

    /** The s_userinfo record (Code_, Name_, Permissions_) of an enabled user of that corp, or null. */
    public static DataRow readUser(String corpNo, String userCode) {
        if (corpNo == null || corpNo.isEmpty() || userCode == null || userCode.isEmpty())
            return null;
        try (Session session = new Session(corpNo, userCode, "")) {
            MysqlQuery query = new MysqlQuery(new Handle(session));
            query.add("select Code_,Name_,Permissions_ from s_userinfo");
            query.add("where CorpNo_='%s' and Code_='%s' and Enabled_=1", quote(corpNo), quote(userCode));
            query.openReadonly();
            if (query.eof())
                return null;
            DataRow user = new DataRow();
            user.setValue("Code_", query.getString("Code_"));
            user.setValue("Name_", query.getString("Name_"));
            user.setValue("Permissions_", query.getString("Permissions_"));
            return user;
        }
    }

    /** Corp of the signed-in session, or null. */
    public static String corpNo(HttpServletRequest request) {
        return attribute(request, CORP_NO);
    }

    /** User of the signed-in session, or null. */
    public static String userCode(HttpServletRequest request) {
        return attribute(request, USER_CODE);
    }

    /** Opens the session of a user. */
    public static void open(HttpServletRequest request, String corpNo, String userCode) {
        HttpSession session = request.getSession(true);
        session.setAttribute(CORP_NO, corpNo);
        session.setAttribute(USER_CODE, userCode);
    }

    /** Closes the session (the user no longer exists). */
    public static void close(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.removeAttribute(CORP_NO);
            session.removeAttribute(USER_CODE);
        }
    }

    /** True when permissions ("*" = all, else a comma list) hold code. */
    public static boolean allows(String permissions, String code) {
        if (permissions == null)
            return false;
        for (String item : permissions.split(",")) {
            String value = item.trim();
            if (value.equals("*") || value.equals(code))
                return true;
        }
        return false;
    }

    private static String attribute(HttpServletRequest request, String name) {
        HttpSession session = request.getSession(false);
        if (session == null)
            return null;
        Object value = session.getAttribute(name);
        return value == null || value.toString().isEmpty() ? null : value.toString();
    }

    static String quote(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    static String escapeHtml(String text) {
        if (text == null)
            return "";
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /** The last part of the request path: "FrmDept.modify" of /forms/FrmDept.modify. */
    static String target(HttpServletRequest request) {
        String path = request.getPathInfo();
        if (path == null || path.isEmpty() || path.equals("/"))
            path = request.getRequestURI();
        if (path == null)
            return "";
        int slash = path.lastIndexOf('/');
        return slash < 0 ? path : path.substring(slash + 1);
    }
}
