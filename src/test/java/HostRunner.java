import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside MicroEmulator's headless host: the host starts the MIDlet, and the
 * test class is loaded by the MIDlet's own class loader, so it reaches the same game classes
 * (and the host's resource loading) as the running MIDlet. JUnit's own classes stay shared.
 */
public class HostRunner extends BlockJUnit4ClassRunner {
    private static final String[] SHARED = {"org.junit.Test", "org.junit.Before", "org.junit.After",
        "org.junit.Assert", "org.junit.runner.RunWith", "org.junit.internal.ArrayComparisonFailure",
        "org.junit.ComparisonFailure", "org.junit.AssumptionViolatedException"};
    private static MIDletClassLoader loader;

    public HostRunner(Class<?> test) throws InitializationError, ClassNotFoundException {
        // The test class is loaded again by name through the MIDlet's loader.
        super(load(test.getName()));
    }

    private static synchronized Class<?> load(String name) throws ClassNotFoundException {
        // The host starts once per JVM, and every test class shares the running MIDlet and its
        // loader.
        if (loader == null) {
            Headless.main(new String[] {"--quiet", "Midlet"});
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            loader = (MIDletClassLoader) midlet.getClass().getClassLoader();
            for (int i = 0; i < SHARED.length; i++) {
                // The test's annotations and assertions must be the same classes this runner's
                // JUnit looks for, not copies made by the MIDlet's loader.
                loader.disableClassPreporcessing(SHARED[i]);
            }
        }
        return loader.loadClass(name);
    }
}
