// Plays Android for the app's tests and runs: Robolectric, which also starts the content providers that the
// manifest declares (androidx.startup's WorkManager, Firebase) before the application, as Android does.
package com.quavaren.stubs;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.Security;

public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        ClassLoader loader = sandbox.getRobolectricClassLoader();
        // the device's keystore, for the app's encrypted preferences
        Security.addProvider(new AndroidKeyStoreProvider());
        // Retrofit hands its callbacks to the main thread on Android, which it tells by the VM's name
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            // Retrofit decides once, when its Platform class is first initialized, whether to post
            // callbacks to the Android main thread, by checking whether java.vm.name is "Dalvik".
            // That is why the class is loaded here with initialization on while the property is
            // swapped, and why the real name is restored in the finally block before any other
            // code reads it.
            Class.forName("retrofit2.Platform", true, loader);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        // Each test is a new start of the app's process: the process-wide singletons (androidx.startup,
        // WorkManager, the push client) begin anew with the test's application.
        clear(loader, "androidx.startup.AppInitializer", "sInstance");
        Class<?> workManager = Class.forName("androidx.work.impl.WorkManagerImpl", false, loader);
        if ((Boolean) workManager.getMethod("isInitialized").invoke(null)) {
            Object database = workManager.getMethod("getWorkDatabase").invoke(workManager.getMethod("getInstance").invoke(null));
            // an open still under way (WorkManager's start-up work) ends first: Room deadlocks on a close during it
            Object helper = database.getClass().getMethod("getOpenHelper").invoke(database);
            Class.forName("androidx.sqlite.db.SupportSQLiteOpenHelper", false, loader).getMethod("getWritableDatabase").invoke(helper);
            database.getClass().getMethod("close").invoke(database);
        }
        clear(loader, "androidx.work.impl.WorkManagerImpl", "sDelegatedInstance", "sDefaultInstance");
        clear(loader, "com.quavaren.push.Jacapush", "__instance");
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    private static void clear(ClassLoader loader, String className, String... fields) throws ReflectiveOperationException {
        Class<?> c = Class.forName(className, false, loader);
        for (String name : fields) {
            Field field = c.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
