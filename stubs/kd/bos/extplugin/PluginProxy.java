/*
 * Stand-in for the platform's extension-plugin proxy: the plugins registered for a case name, in
 * the classpath file ext-plugins.properties ("<case name>=<class>[,<class>...]"), each created
 * with its no-arg constructor. No file or no line means no plugins.
 */
package kd.bos.extplugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public class PluginProxy<T> {

    private static final String REGISTRY = "ext-plugins.properties";

    private final List<T> plugins;

    private PluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    /** defaultPlugin stays with the caller; the filter is not applied (the code passes none). */
    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> pluginClass, String caseName,
        PluginFilter filter) {
        List<T> plugins = new ArrayList<>();
        String names = registry().getProperty(caseName);
        if (names != null) {
            for (String name : names.split(",")) {
                name = name.trim();
                if (name.isEmpty()) {
                    continue;
                }
                try {
                    Class<?> c = Class.forName(name);
                    plugins.add(pluginClass.cast(c.getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException | ClassCastException e) {
                    throw new IllegalStateException("ext plugin " + name + " for " + caseName + " cannot be created as "
                        + pluginClass.getName(), e);
                }
            }
        }
        return new PluginProxy<>(plugins);
    }

    public List<T> getPlugins() {
        return plugins;
    }

    private static Properties registry() {
        Properties p = new Properties();
        try {
            Enumeration<URL> urls = PluginProxy.class.getClassLoader().getResources(REGISTRY);
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + REGISTRY, e);
        }
        return p;
    }
}
