package serialization;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

//
// External name of a field or method, with optional alternate names.
//

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface SerializedName {
	public abstract String value();

	// Empty by default; value is the required primary name and alternates are optional extras.
	public String[] alternate() default {};
}
