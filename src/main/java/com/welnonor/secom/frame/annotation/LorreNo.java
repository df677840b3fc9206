/*
 * Kept at runtime so a field holding an error code can have its message read by reflection.
 */
package com.welnonor.secom.frame.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 乐橙错误码注解：字段（错误码）对应的提示信息
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface LorreNo {
    String message();
}
