package sedi.tinytinarytormatter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that TinyFormatter leaves out: it is neither written nor read back, so after
 * Deserialize it keeps the value the no-argument constructor gave it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface IgnoreSerializationAttribute {
}
