// Stand-in for the framework's in-process service dispatch: finds the service bean and method of a sign id and runs it.
package cn.cerc.mis.client;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ClassUtils;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IStatus;

class ServiceRunner {
    private static final Logger log = LoggerFactory.getLogger(ServiceRunner.class);

    /** Outcome of one call. */
    static class Outcome {
        DataSet dataOut;
        boolean ok;
        String message = "";
    }

    /**
     * Runs service id with dataIn for handle. preferDataSet: the caller passed a DataSet, so a
     * (IHandle, DataSet) method is chosen before a (IHandle, DataRow) one.
     */
    static Outcome run(String id, IHandle handle, DataSet dataIn, boolean preferDataSet) {
        Outcome outcome = new Outcome();
        try {
            outcome.dataOut = invoke(id, handle, dataIn, preferDataSet, outcome);
            if (outcome.dataOut == null)
                outcome.dataOut = new DataSet();
            if (outcome.ok && outcome.dataOut.state() < 0) {
                outcome.ok = false;
                outcome.message = outcome.dataOut.message();
            }
        } catch (Throwable e) {
            Throwable cause = e;
            while (cause instanceof InvocationTargetException && cause.getCause() != null)
                cause = cause.getCause();
            if (cause instanceof Error err && !(cause instanceof AssertionError))
                throw err;
            String message = cause.getMessage();
            if (message == null)
                message = cause.toString();
            if (cause instanceof DataException || cause instanceof ServiceExecuteException)
                log.debug("{} failed: {}", id, message);
            else if (cause instanceof RuntimeException)
                log.error("{} failed: {}", id, message, cause);
            else
                log.warn("{} failed: {}", id, message);
            outcome.ok = false;
            outcome.message = message;
            outcome.dataOut = new DataSet();
        }
        if (!outcome.ok) {
            if (outcome.message == null || outcome.message.isEmpty())
                outcome.message = outcome.dataOut.message();
            if (outcome.dataOut.state() >= 0)
                outcome.dataOut.setError();
            if (outcome.dataOut.message() == null || outcome.dataOut.message().isEmpty())
                outcome.dataOut.setMessage(outcome.message);
        }
        return outcome;
    }

    private static DataSet invoke(String id, IHandle handle, DataSet dataIn, boolean preferDataSet, Outcome outcome)
            throws Exception {
        if (Application.getContext() == null)
            throw new ServiceExecuteException("no application context to find service " + id);
        Application.ServiceTarget named = Application.findService(id);
        if (named == null)
            throw new ServiceExecuteException(String.format("service %s not found", id));
        String beanName = named.beanName();
        Object bean = Application.getContext().getBean(beanName);
        String method = named.method();
        if (bean instanceof IHandle owner)
            owner.setSession(handle.getSession());
        Class<?> clazz = ClassUtils.getUserClass(bean);

        if (method.isEmpty() && bean instanceof CustomEntityService<?, ?, ?, ?> service) {
            checkValidates(findProcess(clazz), dataIn.head());
            outcome.ok = true;
            return service.runService(handle, dataIn);
        }
        String name = method.isEmpty() ? "execute" : method;
        Method target = findMethod(clazz, name, preferDataSet);
        if (target == null)
            throw new ServiceExecuteException(String.format("service %s has no method %s", beanName, name));
        checkValidates(target, dataIn.head());

        Class<?>[] types = target.getParameterTypes();
        Object result;
        DataSet dataOut;
        if (types.length == 0) {
            // CustomService boolean m(): dataIn/dataOut set on the service first
            CustomService service = (CustomService) bean;
            service.setDataIn(dataIn);
            service.setDataOut(new DataSet());
            result = target.invoke(bean);
            dataOut = service.dataOut();
        } else if (types[0] == DataSet.class) {
            dataOut = new DataSet();
            result = target.invoke(bean, dataIn, dataOut);
        } else if (types[1] == DataRow.class) {
            result = target.invoke(bean, handle, dataIn.head());
            dataOut = result instanceof DataSet ds ? ds : new DataSet();
        } else {
            result = target.invoke(bean, handle, dataIn);
            dataOut = result instanceof DataSet ds ? ds : new DataSet();
        }
        if (result instanceof Boolean value) {
            outcome.ok = value;
        } else if (result instanceof IStatus status) {
            outcome.ok = status.getState() > 0;
            outcome.message = status.getMessage();
        } else {
            // a data set given back with a message and no state set is the service's refusal
            outcome.ok = !(result instanceof DataSet ds && ds.state() == 0 && ds.message() != null
                    && !ds.message().isEmpty());
        }
        return dataOut;
    }

    /** Public method name of one of the dispatched shapes. */
    private static Method findMethod(Class<?> clazz, String name, boolean preferDataSet) {
        List<Method> found = new ArrayList<>();
        for (Method item : clazz.getMethods()) {
            if (item.getName().equals(name) && shape(item) > 0)
                found.add(item);
        }
        Method best = null;
        int bestRank = Integer.MAX_VALUE;
        for (Method item : found) {
            int rank = shape(item);
            // (IHandle, DataRow) = 1, (IHandle, DataSet) = 2: swap when the caller passed a DataSet
            if (preferDataSet && rank <= 2)
                rank = 3 - rank;
            if (rank < bestRank) {
                best = item;
                bestRank = rank;
            }
        }
        return best;
    }

    /** 1 (IHandle, DataRow), 2 (IHandle, DataSet), 3 (DataSet, DataSet), 4 () on a CustomService; 0 = not a service method. */
    private static int shape(Method method) {
        Class<?>[] types = method.getParameterTypes();
        if (types.length == 2 && types[0].isAssignableFrom(IHandle.class) && types[0] != Object.class) {
            if (types[1] == DataRow.class)
                return 1;
            if (types[1] == DataSet.class)
                return 2;
        }
        if (types.length == 2 && types[0] == DataSet.class && types[1] == DataSet.class)
            return 3;
        if (types.length == 0 && CustomService.class.isAssignableFrom(method.getDeclaringClass())
                && method.getReturnType() == boolean.class)
            return 4;
        return 0;
    }

    private static Method findProcess(Class<?> clazz) {
        for (Class<?> item = clazz; item != null && item != Object.class; item = item.getSuperclass()) {
            for (Method method : item.getDeclaredMethods()) {
                if (method.getName().equals("process") && method.getParameterCount() == 3 && !method.isBridge())
                    return method;
            }
        }
        return null;
    }

    /** @DataValidate / @DataValidates of the method, checked on the head. */
    private static void checkValidates(Method method, DataRow head) throws DataValidateException {
        if (method == null)
            return;
        List<DataValidate> checks = new ArrayList<>();
        DataValidates group = method.getAnnotation(DataValidates.class);
        if (group != null)
            checks.addAll(List.of(group.value()));
        DataValidate single = method.getAnnotation(DataValidate.class);
        if (single != null)
            checks.add(single);
        for (DataValidate check : checks) {
            if (!head.hasValue(check.value())) {
                String caption = check.name().isEmpty() ? check.value() : check.name();
                throw new DataValidateException(String.format(check.message(), caption));
            }
        }
    }
}
