// Stand-in for the framework's row-to-entity strictness annotation (false: fields of the row unknown to the entity are ignored).
package cn.cerc.db.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Strict {

    boolean value() default true;
}
