// Stand-in for the private helper library com.lyx.frame (not served by any registry): marks the
// field of a slide item that holds its image address (read by SlideView).
package com.lyx.frame.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ImageUrl {
}
