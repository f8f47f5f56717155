/*
 * Runs JUnit test classes inside the emulated MIDlet. The first construction boots MicroEmulator
 * headless with the app and test class paths and Main as the MIDlet, then keeps the MIDlet's class
 * loader. Each test class is reloaded through that loader and handed to a standard
 * BlockJUnit4ClassRunner.
 */
import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runner.RunWith;
import org.junit.runner.Runner;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside the game as the host runs it: MicroEmulator starts Main once, headless,
 * and each test class is loaded through the running MIDlet's class loader.
 */
public class MIDletRunner extends Runner {

    /**
     * Shared by every test class, so Main starts once per JVM and all classes see one game.
     */
    private static MIDletClassLoader loader;
    private final Runner runner;

    public MIDletRunner(final Class<?> testClass) throws Exception {
        // Loading the class by name through the MIDlet's loader makes the test read the same
        // statics as the running game.
        runner = new BlockJUnit4ClassRunner(midletLoader().loadClass(testClass.getName()));
    }

    /**
     * Synchronized so that two runners cannot both boot the emulator.
     */
    private static synchronized ClassLoader midletLoader() throws Exception {
        if (loader == null) {
            Headless.main(new String[] {"--appclasspath", "target/classes" + File.pathSeparator + "target/test-classes", "Main"});
            loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            // These annotation types are exempt from preprocessing, so the runner still recognises
            // them on reloaded classes.
            final Class<?>[] annotations = {Test.class, Before.class, After.class, RunWith.class};
            for (int i = 0; i < annotations.length; i++) {
                loader.disableClassPreporcessing(annotations[i]);
            }
        }
        return loader;
    }

    public Description getDescription() {
        return runner.getDescription();
    }

    public void run(final RunNotifier notifier) {
        runner.run(notifier);
    }
}
