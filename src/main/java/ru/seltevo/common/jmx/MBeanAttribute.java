package ru.seltevo.common.jmx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Атрибут MBean: геттер, сеттер или публичное поле, см. {@link AnnotatedMBean}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.FIELD })
public @interface MBeanAttribute {
    String description() default "";
}
