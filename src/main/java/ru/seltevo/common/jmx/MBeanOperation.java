/*
 * Marks a method as an MBean operation. It is kept at runtime for reflection, and its description
 * defaults to empty.
 */
package ru.seltevo.common.jmx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Операция MBean, см. {@link AnnotatedMBean}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MBeanOperation {
    String description() default "";
}
