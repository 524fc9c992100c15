// Stand-in for the framework's plugin marker: hook interfaces extend it.
package cn.cerc.ui.plugins;

public interface PluginsImpl {
}
