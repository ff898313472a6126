/*
 * Makes Robolectric install the manifest's content providers and, for a test marked InternalDevice
 * whose property allows it, register the internal tools package. Both run before super.beforeTest,
 * so they are in place when the app starts; the setting is looked up by name on the environment's
 * own class.
 */
package flipboard.app;

import java.lang.reflect.Method;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Robolectric as the host that starts the app the way Android does: the manifest's content
 * providers (FirebaseInitProvider) are installed before the Application's onCreate. Robolectric
 * leaves that off unless asked.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        InternalDevice internal = method.getAnnotation(InternalDevice.class);
        // An empty whenProperty means always; otherwise Boolean.getBoolean holds only for a
        // property set to "true", case ignored.
        if (internal != null && (internal.whenProperty().isEmpty() || Boolean.getBoolean(internal.whenProperty()))) {
            ((AndroidSandbox) sandbox).bootstrappedClass(StandInTests.class).getMethod("installInternalTools").invoke(null);
        }
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
