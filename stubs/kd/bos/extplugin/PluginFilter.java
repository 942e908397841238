/* Stand-in for the platform's extension-plugin filter (the code passes none). */
package kd.bos.extplugin;

public interface PluginFilter {
}
