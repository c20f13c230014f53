/*
 * Runtime-visible parameter annotation carrying an encoded flag, false unless it is set.
 */
package c.b;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface v {
	boolean encoded() default false;
}
