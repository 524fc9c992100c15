// Stand-in for the framework's input check of a service method: a head field that must have a value.
package cn.cerc.mis.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(DataValidates.class)
public @interface DataValidate {

    /** Head field of dataIn that must be present and not empty. */
    String value();

    /** Caption put into the message (the field name when empty). */
    String name() default "";

    /** Message format; %s is replaced by the caption. */
    String message() default "%s 不能为空";
}
