package site.obvoro.npl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import site.obvoro.common.fpl.DriverAuthConfig;
import site.obvoro.npl.enums.License;
import site.obvoro.npl.enums.Side;

/**
 * 认证标记字段值
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AuthField {
    /** 标记哪个级别的字段 */
    DriverAuthConfig.CheckLevel level() default DriverAuthConfig.CheckLevel.一级认证;

    /** 某些证需要，需要标明哪些证，若不填，默认所有证 */
    License[] license() default {};

    /** 是否日期 */
    DateValidityEnum dateType() default DateValidityEnum.NONE;

    /** 是否忽略 */
    boolean ignore() default false;

    /** 是否是枚举类，枚举类需要在输入框 或表格单元格以下拉框选择， 需要设置枚举对象类 */
    Class<?> enumClass() default Void.class;

    /** OCR识别面 */
    Side side() default Side.NONE;

    /** 该字段能否被OCR识别 */
    boolean scanable() default false;

    /** 该字段能否为空 */
    boolean nullable() default true;

    /**
     * 开始时间与结束时间
     */
    public enum DateValidityEnum {
        /** none */
        NONE,
        /** 开始时间 */
        START,
        /** 结束时间 */
        END;
    }
}
