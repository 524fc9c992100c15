// Stand-in for the framework's column description annotation (default value of a column).
package cn.cerc.db.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Describe {

    /** Column default value as SQL text, e.g. "0". */
    String def() default "";
}
