/*
 * Returns the first extension plugin registered for a case name and plugin type, and falls back to
 * the supplied default when none is found; plugins after the first are ignored.
 */
package kd.mmc.mps.mservice.planengine.utils;

import java.util.List;

import kd.bos.extplugin.PluginFilter;
import kd.bos.extplugin.PluginProxy;

public class ExtPluginUtil {

    /**
     * create a plugin proxy
     *
     * @param defaultPlugin
     * @param pluginClass
     * @param caseName
     * @param pluginFilter
     * @param <T>
     * @return
     */
    public static <T> T getProxyPlugin(T defaultPlugin, Class<T> pluginClass, String caseName, PluginFilter pluginFilter) {
        PluginProxy<T> pluginProxy = PluginProxy.create(defaultPlugin, pluginClass, caseName, pluginFilter);
        List<T> plugins = pluginProxy.getPlugins();
        if (plugins != null && !plugins.isEmpty()) {
            return plugins.get(0);
        }else{
            return defaultPlugin;
        }
    }
}
