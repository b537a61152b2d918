// Stand-in for the uni-app SDK (a host program that no registry serves): marks a module method
// that a page's script may call, and whether the host runs it on the UI thread.
package io.dcloud.feature.uniapp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UniJSMethod {
  boolean uiThread() default true;
}
