// Stand-in for the framework's form: a handle bound to one servlet request.
package cn.cerc.mis.core;

import cn.cerc.db.core.IHandle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IForm extends IHandle {

    HttpServletRequest getRequest();

    void setRequest(HttpServletRequest request);

    HttpServletResponse getResponse();

    void setResponse(HttpServletResponse response);

    /** Runs the page method funcId ("execute" when empty) and writes its page. */
    String _call(String funcId) throws Exception;
}
