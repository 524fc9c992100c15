// Stand-in for the framework's Spring configuration: scans the application and the stand-ins.
package cn.cerc.mis.core;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan({"site.obvoro", "cn.cerc"})
public class AppConfig {
}
