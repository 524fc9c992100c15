// Stand-in for the framework's plugin lookup: the single Spring bean implementing a hook interface, if any.
package cn.cerc.ui.plugins;

import cn.cerc.mis.core.Application;

import java.util.Map;
import java.util.Optional;

import org.springframework.context.ApplicationContext;

public class PluginsFactory {

    /** The only bean implementing the hook, or empty when there is none (or no context, or several). */
    public static <T extends PluginsImpl> Optional<T> getPluginsOne(Object sender, Class<T> hook) {
        ApplicationContext context = Application.getContext();
        if (context == null)
            return Optional.empty();
        Map<String, T> beans = context.getBeansOfType(hook);
        if (beans.size() != 1)
            return Optional.empty();
        return Optional.of(beans.values().iterator().next());
    }
}
