// Stand-in for the framework's annotation marking entity fields that the entity's history logger records.
package cn.cerc.db.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface History {

    /** true: the field identifies the record in the history text. */
    boolean master() default false;
}
