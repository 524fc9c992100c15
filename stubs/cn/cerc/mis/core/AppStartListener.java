// Stand-in for the framework's web start: starts the Spring context (web.xml), keeps it in Application, starts the queue consumer.
package cn.cerc.mis.core;

import javax.servlet.ServletContextEvent;

import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.WebApplicationContextUtils;

import cn.cerc.mis.queue.AbstractObjectQueue;

public class AppStartListener extends ContextLoaderListener {

    @Override
    public void contextInitialized(ServletContextEvent event) {
        super.contextInitialized(event);
        Application.setContext(WebApplicationContextUtils.getRequiredWebApplicationContext(event.getServletContext()));
        AbstractObjectQueue.startConsumer();
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        AbstractObjectQueue.stopConsumer();
        super.contextDestroyed(event);
        Application.setContext(null);
    }
}
