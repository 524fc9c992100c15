// Stand-in for the framework's entity key annotation: the lookup key of an entity (or of a nested index class).
package cn.cerc.db.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EntityKey {

    /** Key columns in order, usually starting with the corp column (corp_no_ / CorpNo_). */
    String[] fields();

    /** The corp column is filled from the handle's corp; key values given by callers are the other key fields. */
    boolean corpNo() default false;

    /** Redis: a row found by this key may be kept in Redis (see EntityOne). */
    CacheLevelEnum cache() default CacheLevelEnum.Disabled;

    boolean smallTable() default false;
}
