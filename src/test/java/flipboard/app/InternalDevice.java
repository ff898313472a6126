/*
 * Marks a test method, with the mark kept at run time, for AppTestRunner to set up an internal
 * device before the app starts.
 */
package flipboard.app;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runs the test on an internal device (StandInTests.installInternalTools), set up by AppTestRunner before the app
 * starts, as FlipboardManager reads the device's packages once, when it is built. With whenProperty, only when that
 * system property is true.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface InternalDevice {
    /**
     * Empty by default: the marked test then always runs on an internal device.
     */
    String whenProperty() default "";
}
