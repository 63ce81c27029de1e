// Stand-in for the Weex SDK (com.taobao.weex; not served), a page renderer with no script engine: marks the component setter of a page attribute.
package com.taobao.weex.ui.component;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface WXComponentProp {
    String name();
}
