// Stand-in for the framework's authoring annotation (who changed a class last, and when).
package cn.cerc.mis.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface LastModified {

    String main() default "";

    String name();

    String date();
}
