package serialization;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

//
// Field flags controlling whether a field is serialized and deserialized.
//

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SerializationFlags {

	/**
	 * Both flags default to true, so an unannotated field is both written and read.
	 */
	boolean deserialize() default true;

	boolean serialize() default true;
}
