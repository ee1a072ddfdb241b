package standin;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Part of the stand-in for the MaxCompute console's local mode (stubs/odps-jar): a system class
 * loader that is a URLClassLoader, as the application class loader was on the Java 8 the console
 * ran on. The SDK's local MapReduce runner casts the context class loader to URLClassLoader when a
 * job has resources. Installed with -Djava.system.class.loader=standin.UrlSystemClassLoader; it
 * adds no URLs and delegates everything to the JVM's application class loader.
 */
public class UrlSystemClassLoader extends URLClassLoader {
    static {
        ClassLoader.registerAsParallelCapable();
    }

    public UrlSystemClassLoader(ClassLoader parent) {
        super(new URL[0], parent);
    }
}
