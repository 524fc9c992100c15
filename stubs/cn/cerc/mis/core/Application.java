// Stand-in for the framework's application holder: the Spring context and bean lookup.
package cn.cerc.mis.core;

import java.beans.Introspector;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;

@Component
public class Application implements ApplicationContextAware {
    private static ApplicationContext context;

    /** Spring calls this when the context that scanned this class starts. */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        setContext(applicationContext);
    }

    public static void setContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static ApplicationContext getContext() {
        return context;
    }

    /** The bean of that type, or null when there is none. */
    public static <T> T getBean(Class<T> clazz) {
        if (context == null)
            return null;
        String[] names = context.getBeanNamesForType(clazz);
        if (names.length == 0)
            return null;
        if (names.length > 1) {
            T bean = context.getBeanProvider(clazz).getIfUnique();
            if (bean != null)
                return bean;
        }
        return context.getBean(names[0], clazz);
    }

    /** As getBean(Class); a bean that is itself a handle gets the caller's session. */
    public static <T> T getBean(IHandle handle, Class<T> clazz) {
        T bean = getBean(clazz);
        if (bean instanceof IHandle owner && handle != null)
            owner.setSession(handle.getSession());
        return bean;
    }

    /** The bean of that name, looked up as written and then decapitalized ("SvrDept" -> "svrDept"); null when none. */
    public static Object getBean(String name) {
        String beanName = findBeanName(name);
        return beanName == null ? null : context.getBean(beanName);
    }

    /** The bean of a service id and the method it names ("" when the whole id names the bean). */
    public record ServiceTarget(String beanName, String method) {
    }

    /** The service an id names: the whole id as a bean, else "Bean.method"; null when there is no such bean. */
    public static ServiceTarget findService(String id) {
        String beanName = findBeanName(id);
        if (beanName != null)
            return new ServiceTarget(beanName, "");
        int point = id.lastIndexOf('.');
        beanName = point > 0 ? findBeanName(id.substring(0, point)) : null;
        return beanName == null ? null : new ServiceTarget(beanName, id.substring(point + 1));
    }

    /** The name under which a bean exists: as written, then decapitalized; null when none. */
    public static String findBeanName(String name) {
        if (context == null || name == null || name.isEmpty())
            return null;
        if (context.containsBean(name))
            return name;
        String lower = Introspector.decapitalize(name);
        if (context.containsBean(lower))
            return lower;
        return null;
    }
}
