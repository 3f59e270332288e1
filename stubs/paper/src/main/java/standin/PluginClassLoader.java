// Stand-in server: loads one plug-in jar; classes it lacks are looked up in the other plug-ins, as in Paper.
package standin;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

final class PluginClassLoader extends URLClassLoader {
    private final List<PluginClassLoader> all;

    PluginClassLoader(URL jar, ClassLoader parent, List<PluginClassLoader> all) {
        super(new URL[] {jar}, parent);
        this.all = all;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        try {
            return super.loadClass(name, resolve);
        } catch (ClassNotFoundException e) {
            for (PluginClassLoader other : all) {
                if (other == this) continue;
                try {
                    return other.loadOwn(name);
                } catch (ClassNotFoundException ignored) {
                    // try the next plug-in
                }
            }
            throw e;
        }
    }

    private Class<?> loadOwn(String name) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            return loaded != null ? loaded : findClass(name);
        }
    }
}
