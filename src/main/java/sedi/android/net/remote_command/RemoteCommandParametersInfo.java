/*
 * Marks a method with the wire names of its parameters, listed in the same order as the method's
 * parameters. The runtime retention lets reflection read the names when a command is dispatched.
 */
package sedi.android.net.remote_command;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface RemoteCommandParametersInfo {
    String[] parameters() default "";
}
