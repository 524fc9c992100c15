// Stand-in for the framework's form base: request, response and session of one page call, and method dispatch.
package cn.cerc.mis.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import cn.cerc.db.core.ISession;

public abstract class AbstractForm implements IForm {
    private HttpServletRequest request;
    private HttpServletResponse response;
    private ISession session;

    @Override
    public HttpServletRequest getRequest() {
        return request;
    }

    @Override
    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public HttpServletResponse getResponse() {
        return response;
    }

    @Override
    public void setResponse(HttpServletResponse response) {
        this.response = response;
    }

    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public void setSession(ISession session) {
        this.session = session;
    }

    /** The default page of the form; none unless a form overrides it. */
    public IPage execute() throws Exception {
        return null;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return callDefault(funcId);
    }

    /**
     * Runs the public no-arg method funcId ("execute" when empty); when it returns an IPage, that page
     * writes itself to the response.
     */
    public String callDefault(String funcId) throws Exception {
        String name = funcId == null || funcId.isEmpty() ? "execute" : funcId;
        Method method;
        try {
            method = getClass().getMethod(name);
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodException(String.format("页面 %s 没有方法 %s", getClass().getSimpleName(), name));
        }
        if (method.getDeclaringClass() == Object.class)
            throw new NoSuchMethodException(String.format("页面 %s 没有方法 %s", getClass().getSimpleName(), name));
        Object result;
        try {
            result = method.invoke(this);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception ex)
                throw ex;
            if (cause instanceof Error err)
                throw err;
            throw e;
        }
        if (result instanceof IPage page)
            return page.execute();
        return null;
    }

    /** Client of the current request: isPhone(), getDevice(). */
    public AppClient getClient() {
        return new AppClient(request);
    }

    public boolean isPhone() {
        return getClient().isPhone();
    }
}
