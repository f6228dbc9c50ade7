package com.britelin.plugin;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Finds plugins by name in the plugin directory, given by the system property
 * com.britelin.plugin.dir (default: "plugins" in the working directory). The plugin "name" is
 * the directory name/ there, holding class files and *.jar files, or the single jar name.jar.
 */
public final class PluginRegistry {

  public static final String PLUGIN_DIR_PROPERTY = "com.britelin.plugin.dir";

  private static final HashMap plugins = new HashMap();

  private PluginRegistry() {
  }

  /**
   * Returns the named plugin, or null if the plugin directory has none of that name.
   */
  public static synchronized Plugin getPlugin(String name) {
    Plugin plugin = (Plugin) plugins.get(name);
    if (plugin != null)
      return plugin;
    File dir = new File(System.getProperty(PLUGIN_DIR_PROPERTY, "plugins"));
    ArrayList path = new ArrayList();
    File pluginDir = new File(dir, name);
    File pluginJar = new File(dir, name + ".jar");
    if (pluginDir.isDirectory()) {
      path.add(pluginDir.getAbsoluteFile());
      File[] files = pluginDir.listFiles();
      for (int i = 0; i < files.length; i++)
        if (files[i].getName().endsWith(".jar"))
          path.add(files[i].getAbsoluteFile());
    } else if (pluginJar.isFile()) {
      path.add(pluginJar.getAbsoluteFile());
    } else {
      return null;
    }
    File[] classPath = new File[path.size()];
    path.toArray(classPath);
    plugins.put(name, plugin = new Plugin(name, classPath));
    return plugin;
  }

  /**
   * Returns a new instance of the named service; "DocumentBuilderFactory" gives a JAXP
   * DocumentBuilderFactory. Other names give null.
   */
  public static Object getInstance(String service) {
    if ("DocumentBuilderFactory".equals(service))
      return DocumentBuilderFactory.newInstance();
    return null;
  }
}
