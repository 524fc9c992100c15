// Stand-in for the framework's permission annotation: the permission code a form or page method needs.
package cn.cerc.mis.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {

    /** Permission code, checked against s_userinfo.Permissions_ by the form dispatcher. */
    String value();
}
