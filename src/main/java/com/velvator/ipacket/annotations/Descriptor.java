/*
 * Marks a field, inherited and readable at runtime, with a display label, a type tag such as
 * "macaddress", and a description, each defaulting as declared.
 */
package com.velvator.ipacket.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Inherited
@Retention(RetentionPolicy.RUNTIME)
public @interface Descriptor {
	String label() default "";

	String type() default "string";

	String description() default "";
}
