/*
 * Kept at runtime and read by BaseFragment.bindViews once the view exists. Setting onClick or
 * onTouch requires the fragment to implement the matching View listener interface, or the cast
 * there throws.
 */
package com.welnonor.secom.frame.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 控件注解：字段对应布局中的 id；onClick / onTouch 为 true 时，宿主（Fragment）作为该控件的点击 / 触摸监听
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Id {
    int id();

    boolean onClick() default false;

    boolean onTouch() default false;
}
