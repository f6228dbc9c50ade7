/*
 * Turns a stylesheet Source into a loaded transformer class. It tries, in order, an in-memory map
 * of soft references keyed by the resolved system id, a cached jar in the cache directory, and
 * finally compiling with StylesheetCompiler and packaging the result into a new jar. Each disk jar
 * begins with serialized metadata (system id, dependency files, build time, plugin names), which
 * is used to pick the newest jar that is not stale. A lock file in the cache directory lets only
 * one holder at a time use the shared "classes" build directory, from prepareClassesDir until
 * packageJar or releaseLock. Classes are loaded by a URLClassLoader that falls back to the named
 * plugins for classes it cannot find.
 */
package com.britelin.xsltc;

import com.britelin.plugin.Plugin;
import com.britelin.plugin.PluginRegistry;
import com.britelin.util.ClassLoading;
import com.britelin.util.UriResolver;
import com.britelin.xsltc.compiler.StylesheetCompiler;
import com.britelin.xsltc.rt.CompiledTransformer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.stream.StreamSource;

/**
 * Compiles stylesheets to transformer classes and caches them, in memory
 * through soft references keyed by system id and on disk as jar files.
 * 
 * A system id starting with "class:" names an already compiled class, either
 * on the class path or as "jar-uri!class-name" inside a cache jar file.
 */
final class TransformerClassCache {

    /**
     * Maps a resolved system id to a SoftReference of a CachedTransformerClass, so the garbage
     * collector may reclaim entries under memory pressure. Every access is guarded by
     * synchronizing on this map.
     */
    private final static HashMap cache = new HashMap();

    /**
     * Exists only so that the class loader of this class can be reached from static code.
     */
    private final static TransformerClassCache sharedInstance = new TransformerClassCache();

    static void logDebug(final String c, final Object m) {
        TransformerFactoryImpl.logger.debug("TransformerClassCache", c, m);
    }

    static void logError(final String c, final Object m) {
        TransformerFactoryImpl.logger.error("TransformerClassCache", c, m);
    }

    private TransformerClassCache() {
        // only used to find this class's class loader
    }

    private static String toFileUrl(File file) {
        String path = file.getAbsolutePath();
        if (File.separatorChar != '/')
            path = path.replace(File.separatorChar, '/');
        if (!path.startsWith("/"))
            path = "/" + path;
        if (!path.endsWith("/") && file.isDirectory())
            path = path + "/";
        return "file://" + path;
    }

    /**
     * Keeps only "file:/" URIs whose files exist and are readable. A null input gives null, while
     * an input with no usable entries gives an empty array; isUpToDate treats both the same way.
     */
    private static File[] filesFromUris(String[] uris) {
        if (uris == null)
            return null;
        ArrayList files = new ArrayList();
        String uri;
        File file;
        for (int i = 0; i < uris.length; i++) {
            uri = uris[i];
            if (uri != null && uri.startsWith("file:/")) {
                file = new File(java.net.URI.create(uri));
                if (file.exists() && (file.canRead()))
                    files.add(file);
            }
        }
        File[] fileArray = new File[files.size()];
        files.toArray(fileArray);
        return fileArray;
    }

    /**
     * Loads the transformer class and checks that it can be instantiated.
     */
    static Class loadTransformerClass(String className, URL[] classPath,
            String[] pluginNames) throws TransformerConfigurationException {
        // The thread's context class loader comes first, so classes visible to the caller's
        // environment can be resolved. This class's own loader is used when no context loader is
        // set.
        ClassLoader parent = Thread.currentThread().getContextClassLoader();
        if (parent == null)
            parent = sharedInstance.getClass().getClassLoader();
        logDebug("Using Parent ClassLoader", parent);
        try {
            Class clazz = null;

            if (classPath != null)
                logDebug("Using ClassLoader Classpath", classPath[0]);
            else
                logDebug("Using No ClassLoader Classpath", null);

            // Without a class path, the class must already be visible to the parent loader. With
            // one, a new TransformerClassLoader is created for each call, so each loaded jar gets
            // its own loader and class identity.
            if (classPath == null) {
                if (parent == null)
                    clazz = ClassLoading.loadClass(className);
                else
                    clazz = parent.loadClass(className);
            } else {
                ClassLoader loader = (parent == null) ? new TransformerClassLoader(
                        classPath, pluginNames)
                        : new TransformerClassLoader(classPath, parent,
                                pluginNames);
                clazz = loader.loadClass(className);
            }
            try {
                // A throwaway instance proves the class has an accessible no-arg constructor and
                // implements CompiledTransformer, so the failure appears here rather than at the
                // first transform.
                CompiledTransformer object = (CompiledTransformer) clazz
                        .newInstance();
                logDebug("Transformer Class OK", clazz);
            } catch (Throwable t) {
                logError("Transformer class instantiation failed", t);
                throw new TransformerConfigurationException(
                        "Transformer Instantiation Failed: ", t);
            }
            return clazz;
        } catch (ClassNotFoundException e) {
            logError("Compiled transformer class not found: " + className, e);
            logError("Used Parent ClassLoader", "" + parent);
            // Only the first class path entry is logged, because callers here always pass a single
            // jar URL.
            logError("Used ClassLoader ClassPath", ((classPath == null) ? "-"
                    : "" + classPath[0]));
            throw new TransformerConfigurationException(
                    "CompiledTransformer class not found: " + className, e);
        }
    }

    /**
     * Gets the transformer class for a stylesheet, from the memory cache, a
     * cached jar file or by compiling it.
     * 
     * The resulting Class type will be used to generate the class instances
     * that actually perform transformations.
     */
    static CachedTransformerClass getTransformerClass(final Source source,
            File cacheDir, File baseDir, String javacClasspath,
            boolean debugMode) throws TransformerConfigurationException {

        // a null systemId indicates there is no caching
        String systemId = source.getSystemId();
        // Without a system id nothing can be cached. The stylesheet is compiled to the fixed class
        // name "ct.T", packaged under hash prefix "0", and returned with a null key, which means
        // it is never put into the memory cache and reload returns it unchanged.
        if (systemId == null) {
            File classesDir = TransformerJarCache.prepareClassesDir(cacheDir);
            boolean jarBuildSucceeded = false;
            try {
                StylesheetCompiler compiler = new StylesheetCompiler();
                try {
                    compiler.compile("ct.T",
                            source, classesDir, javacClasspath, debugMode);
                    long start = System.currentTimeMillis();

                    // packageJar deletes the lock file itself, so jarBuildSucceeded stops the
                    // finally block from releasing the lock a second time. The finally block still
                    // frees the lock when compiling fails.
                    File jar = TransformerJarCache.packageJar(classesDir,
                            systemId,
                            filesFromUris(compiler.getDependencyUris()),
                            compiler.getPluginNames());
                    jarBuildSucceeded = true;
                    long packageTime = System.currentTimeMillis() - start;

                    start = System.currentTimeMillis();
                    Class compiledClass = loadTransformerClass(
                            "ct.T",
                            new URL[] { jar.toURL() },
                            compiler.getPluginNames());
                    long loadTime = System.currentTimeMillis() - start;
                    CompiledTransformer.logger.logInfo(
                            "TransformerClassCache",
                            "Compiled '" + systemId
                                    + "' (generate/compile/package/load) "
                                    + compiler.compileTimeMillis + "/"
                                    + compiler.javacTimeMillis + "/"
                                    + packageTime + "/" + loadTime + " ms",
                            null);
                    return new CachedTransformerClass(null, compiledClass,
                            null, 0, javacClasspath, debugMode);

                } catch (MalformedURLException e) {
                    throw new TransformerConfigurationException(
                            "Malformed transformer class uri:" + cacheDir);
                }

            } finally {
                // Releases the lock if compiling or packaging threw, so later builds do not have
                // to wait for the lock timeout.
                if (!jarBuildSucceeded)
                    TransformerJarCache.releaseLock(classesDir);
            }
        }

        // 1) class: URIs name an already compiled class
        boolean isClassUri = systemId.startsWith("class:");

        // 2) make other URIs absolute
        if (!isClassUri) {
            try {
                // A relative system id is resolved against baseDir, and that resolved form becomes
                // the cache key. If the URL is malformed, the unresolved id is kept silently.
                systemId = UriResolver.resolve(systemId, baseDir
                        .toURL().toExternalForm());
            } catch (MalformedURLException e) {
            }
        }

        // makes sure resolved path is available to translet
        source.setSystemId(systemId);

        // 3) check for in-memory class
        CachedTransformerClass transformerClass = null;
        synchronized (cache) {
            // A reference whose object has already been collected is removed here, so the map does
            // not keep keys whose values are empty.
            SoftReference ref = (SoftReference) cache.get(systemId);
            if (ref != null) {
                transformerClass = (CachedTransformerClass) ref.get();
                if (transformerClass == null)
                    cache.remove(systemId);
            }
        }

        // 3.1) use it if still up to date
        if (transformerClass != null) {
            // An entry that is out of date is dropped from the map, and the code falls through to
            // look for a jar or compile again.
            if (transformerClass.isUpToDate()) {
                logDebug("Using Cached Class", systemId + " -> "
                        + transformerClass.compiledClass);
                return transformerClass;
            }

            synchronized (cache) {
                cache.remove(systemId);
            }
        }

        // The time is taken before loading or compiling, so a dependency edited during the build
        // counts as newer and makes the entry out of date on the next lookup.
        long loadedAt = System.currentTimeMillis();
        String[] dependencyUris = null;
        Class compiledClass = null;

        if (!isClassUri) {
            // 4) check for disk jar file
            // if found and loaded successfully use it;
            // if it vanished meanwhile look again, else compile
            while (true) {
                String[][] pluginsAndDependencies = new String[2][];
                File jarFile = TransformerJarCache.findCachedJar(cacheDir,
                        systemId, pluginsAndDependencies);
                if (jarFile != null) {
                    try {
                        long start = System.currentTimeMillis();
                        compiledClass = loadTransformerClass(
                                "ct.T",
                                new URL[] { jarFile.toURL() }, pluginsAndDependencies[0]);
                        // The dependencies come from the jar's metadata, so the memory entry
                        // checks the same files that made the jar valid.
                        dependencyUris = pluginsAndDependencies[1];
                        long loadTime = System.currentTimeMillis() - start;
                        if (CompiledTransformer.logger.logDebug())
                            CompiledTransformer.logger.logDebug(
                                    "TransformerClassCache", "Loaded '"
                                            + systemId + "' in " + loadTime
                                            + " ms", null);
                    } catch (TransformerConfigurationException e) {
                        // A load error on a jar that still exists is treated as a real failure and
                        // is rethrown, not retried.
                        if (!jarFile.exists()) {
                            continue;
                        }
                        throw e;
                    } catch (MalformedURLException e) {
                        continue;
                    }
                }

                // 5) compile and package to disk
                if (compiledClass == null) {
                    // Blocks until this caller holds the cache directory lock, then hands back an
                    // emptied shared classes directory to compile into.
                    File classesDir = TransformerJarCache.prepareClassesDir(cacheDir);
                    boolean jarBuildSucceeded = false;
                    try {
                        StylesheetCompiler compiler = new StylesheetCompiler();
                        try {
                            long compileStart = System.currentTimeMillis();
                            compiler.compile(
                                    "ct.T",
                                    source, classesDir, javacClasspath, debugMode);

                            long start = System.currentTimeMillis();
                            File jar = TransformerJarCache.packageJar(
                                    classesDir,
                                    systemId,
                                    filesFromUris(compiler.getDependencyUris()),
                                    compiler.getPluginNames());
                            jarBuildSucceeded = true;
                            dependencyUris = compiler.getDependencyUris();
                            long packageTime = System.currentTimeMillis() - start;

                            start = System.currentTimeMillis();
                            compiledClass = loadTransformerClass(
                                    "ct.T",
                                    new URL[] { jar.toURL() },
                                    compiler.getPluginNames());
                            long loadTime = System.currentTimeMillis() - start;
                            CompiledTransformer.logger
                                    .logInfo(
                                            "TransformerClassCache",
                                            "Compiled '"
                                                    + systemId
                                                    + "' in "
                                                    + (System.currentTimeMillis() - compileStart)
                                                    + "ms",
                                            "generation  : "
                                                    + compiler.compileTimeMillis
                                                    + "ms\ncompilation : "
                                                    + compiler.javacTimeMillis
                                                    + "ms\npackaging   : "
                                                    + packageTime
                                                    + "ms\nloading     : "
                                                    + loadTime + "ms");
                        } catch (MalformedURLException e) {
                            throw new TransformerConfigurationException(
                                    "Malformed transformer class uri:"
                                            + cacheDir);
                        }
                    } finally {
                        if (!jarBuildSucceeded)
                            TransformerJarCache.releaseLock(classesDir);
                    }
                }
                break;
            }
        } else {
            // Removes the six-character "class:" prefix. What remains is either a plain class name
            // on the class path or a URI of the form jar-uri!class-name.
            String classRef = systemId.substring(6);
            if (!classRef.startsWith("file:") && !classRef.startsWith("http:")) {
                compiledClass = loadTransformerClass(classRef, null, null);
            } else {
                // form is jar-uri!class-name
                int separator = classRef.lastIndexOf("!");
                // The split is at the last "!". For example, "file:/c/1230.jar!ct.T" gives the jar
                // URI "file:/c/1230.jar" and the class name "ct.T".
                String jarUri = classRef.substring(0, separator);
                String className = classRef.substring(separator + 1);
                try {
                    URL jarURL = new URL(jarUri);
                    // Plugin names are only stored in the jar's metadata, so a jar without
                    // readable metadata is rejected instead of being loaded without its plugins.
                    JarCacheMetadata metadata = TransformerJarCache.readMetadataFromUrl(jarURL);
                    if (metadata == null)
                        throw new TransformerConfigurationException(
                                "No transformer jar metadata in " + jarUri);
                    compiledClass = loadTransformerClass(className,
                            new URL[] { jarURL }, metadata.pluginNames);
                } catch (MalformedURLException e) {
                    throw new TransformerConfigurationException(
                            "Malformed transformer class uri:" + systemId);
                }
            }
        }

        // cache in mem and return result
        synchronized (cache) {
            // Entries for "class:" ids carry no dependencies, so isUpToDate lets them expire two
            // minutes after loadedAt, and they are then loaded again.
            transformerClass = new CachedTransformerClass(systemId,
                    compiledClass, dependencyUris, loadedAt, javacClasspath,
                    debugMode);
            cache.put(systemId, new SoftReference(transformerClass));
            logDebug("Added Cached Class", systemId + " -> "
                    + transformerClass.compiledClass);
            return transformerClass;
        }
    }

    /**
     * Marks all in-memory entries as outdated and empties the memory cache.
     */
    public static void clearCache() {
        synchronized (cache) {
            // Sets loadedAt to 0 on every live entry before clearing the map. Holders that still
            // have a reference then see it as out of date: entries without dependencies always do,
            // and entries with dependencies do once a dependency file has a modification time
            // after zero.
            Iterator keys = cache.keySet().iterator();
            while (keys.hasNext()) {
                SoftReference ref = (SoftReference) cache.get(keys.next());
                if (ref != null) {
                    CachedTransformerClass transformerClass = (CachedTransformerClass) ref.get();
                    if (transformerClass != null)
                        transformerClass.loadedAt = 0;
                }
            }
            cache.clear();
        }
    }

    static class TransformerClassLoader extends URLClassLoader {

        /**
         * Never null after construction; a null argument becomes an empty array, so the fallback
         * loop below can run without a null check.
         */
        String[] pluginNames;

        /**
         * Created lazily on the first miss. Keyed by class name, it holds classes already found
         * through plugins, so each name searches the plugin registry only once per loader.
         */
        HashMap pluginClassCache;

        public TransformerClassLoader(URL[] classPath, String[] pluginNames) {
            super(classPath);
            setPluginNames(pluginNames);
        }

        void setPluginNames(String[] pluginNames) {
            if (pluginNames == null)
                this.pluginNames = new String[0];
            else
                this.pluginNames = pluginNames;
        }

        public TransformerClassLoader(URL[] classPath, ClassLoader parent,
                String[] pluginNames) {
            super(classPath, parent);
            setPluginNames(pluginNames);
        }

        /**
         * Falls back to the named plugins when the class path does not have
         * the class.
         */
        public synchronized Class loadClass(String name) throws ClassNotFoundException {
            try {
                // The normal path (parent first, then the jar URLs) runs first; plugins are only
                // asked for names that path cannot find.
                return super.loadClass(name);
            } catch (ClassNotFoundException e) {
                if (pluginClassCache == null) {
                    pluginClassCache = new HashMap();
                }
                Class pluginClass = (Class) pluginClassCache.get(name);
                if (pluginClass != null)
                    return pluginClass;
                // if still not found try this classloader's plugins
                for (int i = 0; i < pluginNames.length; i++) {
                    // Plugins are tried in the order of the array, and the first one that loads
                    // the class wins. Names not found in the registry are skipped.
                    Plugin plugin = PluginRegistry.getPlugin(pluginNames[i]);
                    if (plugin != null) {
                        try {
                            pluginClass = plugin.loadClass(name);
                            pluginClassCache.put(name, pluginClass);
                            return pluginClass;
                        } catch (ClassNotFoundException f) {
                        }
                    }
                }
                // If no plugin supplies the class, the original exception from the class path
                // lookup is rethrown.
                throw e;
            }
        }
    }

    static class CachedTransformerClass {

        /**
         * The resolved system id, or null for a stylesheet compiled without a system id; null
         * means the entry is never re-keyed or recompiled.
         */
        String cacheKey;

        String javacClasspath;

        Class compiledClass;

        File[] dependencyFiles;

        /**
         * Milliseconds since the epoch at the moment lookup or compilation began. clearCache sets
         * it to 0 to force the entry out of date.
         */
        long loadedAt;

        boolean debugMode;

        protected CachedTransformerClass(String key, Class compiledClass,
                String[] dependencyUris, long loadedAt, String javacClasspath,
                boolean debugMode) {
            this.cacheKey = key;
            this.compiledClass = compiledClass;
            this.dependencyFiles = filesFromUris(dependencyUris);
            this.loadedAt = loadedAt;
            this.javacClasspath = javacClasspath;
            this.debugMode = debugMode;
        }

        /**
         * Puts the cache entry back if its reference is still alive.
         */
        protected void finalize() {
            // Runs when the garbage collector finalizes this object. It removes the map entry for
            // the key if that reference has been cleared, and puts a live reference back as it
            // was; that live reference may belong to a newer entry for the same key.
            if (cacheKey != null) {
                synchronized (cache) {
                    SoftReference ref = (SoftReference) cache.remove(cacheKey);

                    if (ref == null)
                        return;
                    if (ref.get() == null)
                        return;
                    cache.put(cacheKey, ref);
                }
            }
        }

        boolean isUpToDate() {
            if (dependencyFiles == null || dependencyFiles.length == 0) {
                // With no dependency files, freshness is judged by age alone: the entry is valid
                // for 120000 ms (two minutes) after loadedAt.
                return System.currentTimeMillis() - loadedAt < 1000 * 120;
            }
            // With dependency files, the entry stays valid until any of them is modified after
            // loadedAt. For example, loadedAt 5000 and a file modified at 6000 makes the entry out
            // of date.
            for (int i = 0; i < dependencyFiles.length; i++)
                if (dependencyFiles[i].lastModified() > loadedAt)
                    return false;
            return true;
        }

        CachedTransformerClass reload(File cacheDir, File baseDir)
                throws TransformerConfigurationException {
            // Without a system id there is nothing to compile again.
            if (cacheKey == null || isUpToDate()) {
                logDebug("Using Cached Class", cacheKey + " -> "
                        + compiledClass);
                return this;
            }
            synchronized (cache) {
                cache.remove(cacheKey);
            }
            // Recompiling goes through the full lookup again with the already resolved key, so a
            // newer cached jar on disk can be picked up before any compile happens.
            return TransformerClassCache.getTransformerClass(new StreamSource(
                    cacheKey), cacheDir, baseDir, javacClasspath, debugMode);
        }

        CompiledTransformer newTransformerInstance()
                throws InstantiationException, IllegalAccessException {
            // Each call creates a fresh transformer instance from the shared loaded class.
            return (CompiledTransformer) compiledClass.newInstance();
        }

    }

    static class TransformerJarCache {

        // timeout is one minute
        static final long LOCK_TIMEOUT_MS = 60000;

        /**
         * Jars last modified more than three hours ago (three times this value) are deleted by the
         * periodic cleanup in findCachedJar.
         */
        static final long ONE_HOUR_MS = 3600000;

        static final long ONE_DAY_MS = ONE_HOUR_MS * 24;

        static final String CLASSES_DIR_NAME = "classes";

        static final String LOCK_FILE_NAME = CLASSES_DIR_NAME + ".lock";

        /**
         * The time of the last cleanup pass, shared by all callers in this JVM. It keeps
         * directory-wide deletions to at most one every two minutes.
         */
        static long lastCleanupTime;

        /**
         * Opens a stream that only reads the classes making up the metadata.
         */
        private static ObjectInputStream openMetadataStream(InputStream in)
                throws IOException {
            // Class resolution is limited to the metadata class and its field types, String, File
            // and their arrays. Any other class in the stream raises InvalidClassException, which
            // readMetadata turns into null.
            return new ObjectInputStream(new BufferedInputStream(in)) {
                protected Class resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    if (!name.equals(JarCacheMetadata.class.getName())
                            && !name.equals("java.lang.String")
                            && !name.equals("java.io.File")
                            && !name.equals("[Ljava.lang.String;")
                            && !name.equals("[Ljava.io.File;"))
                        throw new InvalidClassException(name,
                                "unexpected class in jar metadata");
                    return super.resolveClass(desc);
                }
            };
        }

        /**
         * Get metadata from jar file.
         */
        static JarCacheMetadata readMetadata(File jarFile) {
            ObjectInputStream in = null;
            InputStream file = null;
            try {
                in = openMetadataStream(file = new FileInputStream(jarFile));
                // Reading stops after the first object, so the jar data that follows in the file
                // is never parsed here. Any failure, including a file still being written, returns
                // null.
                return (JarCacheMetadata) in.readObject();
            } catch (Exception e) {
                return null;
            } finally {
                try {
                    if (in != null)
                        in.close();
                    else if (file != null)
                        file.close();
                } catch (IOException e) {
                }
            }
        }

        /**
         * Get metadata from jar file.
         */
        static JarCacheMetadata readMetadataFromUrl(URL jarURL) {
            ObjectInputStream in = null;
            InputStream url = null;
            try {
                in = openMetadataStream(url = jarURL.openStream());
                // Same as readMetadata, but for any URL. It is used for jars named by "class:" ids
                // that may lie outside the cache directory.
                return (JarCacheMetadata) in.readObject();
            } catch (Exception e) {
                return null;
            } finally {
                try {
                    if (in != null)
                        in.close();
                    else if (url != null)
                        url.close();
                } catch (IOException e) {
                }
            }
        }

        private static String hashPrefix(String systemId) {
            int hash = systemId == null ? 0 : systemId.hashCode();
            // Masking the sign bit keeps the value non-negative before the modulo, giving at most
            // six digits. For example, a hash of -5 gives 2147483643, and modulo 1000000 that is
            // "483643"; a null id gives "0".
            return "" + ((hash & Integer.MAX_VALUE) % 1000000);
        }

        /**
         * Lists files in cache dir that contain this systemId, and clears
         * unexistant or outdated files, and unreadable ones older than the
         * lock timeout. As there might be several transformers
         * for the same systemId, this method returns the most recent valid
         * cached file. Its plugin names go to pluginsAndDependencies[0] and
         * its dependencies, as URIs, to pluginsAndDependencies[1].
         */
        public static File findCachedJar(File path, String systemId,
                String[][] pluginsAndDependencies) {

            if (!path.exists()) {
                path.mkdirs();
            }

            String prefix = hashPrefix(systemId);
            JarCacheMetadata bestMetadata = null;
            File bestFile = null;

            // delete old jars at most every two minutes
            long now = System.currentTimeMillis();
            // Cleanup is age-based only and can delete a jar that another lookup has just
            // selected; getTransformerClass handles this by searching again when a loaded jar has
            // vanished.
            if (now - lastCleanupTime > 1000 * 60 * 2) {
                lastCleanupTime = now;
                File[] dirFiles = path.listFiles();
                for (int i = 0; i < dirFiles.length; i++) {
                    File file = dirFiles[i];
                    if (file.getName().endsWith(".jar")) {
                        if (now - file.lastModified() > ONE_HOUR_MS * 3) {
                            file.delete();
                        }
                    }
                }
            }

            // check every file with this prefix
            File[] dirFiles = path.listFiles();
            for (int i = 0; i < dirFiles.length; i++) {
                File file = dirFiles[i];
                // Names built from other prefixes can also start with this prefix (for example
                // prefix "12" matches "123.jar"), so the system id stored in the metadata is
                // checked below.
                if (!file.getName().startsWith(prefix))
                    continue;
                JarCacheMetadata metadata = readMetadata(file);
                if (metadata == null) {
                    // unless it is old, another thread or process may still be writing it
                    if (now - file.lastModified() > LOCK_TIMEOUT_MS)
                        file.delete();
                    continue;
                }
                if (!systemId.equals(metadata.systemId))
                    continue;
                if (metadata.isStale()) {
                    file.delete();
                    continue;
                }
                if (bestMetadata == null) {
                    bestMetadata = metadata;
                    bestFile = file;
                    continue;
                }
                // Only one valid jar per system id is kept: the one with the later buildTime
                // stays, and the other is deleted; when the build times are equal, the jar found
                // first is kept.
                if (bestMetadata.buildTime < metadata.buildTime) {
                    bestFile.delete();
                    bestMetadata = metadata;
                    bestFile = file;
                } else {
                    file.delete();
                }
            }
            if (bestMetadata != null) {
                pluginsAndDependencies[0] = bestMetadata.pluginNames;
                // the dependencies as URIs, in the second slot
                File[] files = bestMetadata.dependencies;
                // Dependencies are stored as File objects but handed back as URI strings, the form
                // that CachedTransformerClass turns back into files through filesFromUris.
                pluginsAndDependencies[1] = new String[files == null ? 0 : files.length];
                for (int i = 0; i < pluginsAndDependencies[1].length; i++)
                    pluginsAndDependencies[1][i] = files[i].toURI().toString();
            }
            return bestFile;
        }

        private static void deleteRecursively(File dir) {
            if (dir.isDirectory()) {
                File[] files = dir.listFiles();
                for (int i = 0; i < files.length; i++)
                    deleteRecursively(files[i]);
            }
            dir.delete();
        }

        /**
         * Takes the lock file of the cache dir (or, after the timeout, deletes
         * it and takes it anew) and returns an empty classes directory.
         */
        public static File prepareClassesDir(File cacheDir)
                throws TransformerConfigurationException {

            // wait for lock
            File lockFile = new File(cacheDir, LOCK_FILE_NAME);
            cacheDir.mkdirs();
            try {
                // createNewFile is atomic, so only one thread or process holds the lock at a time.
                // The others poll every 200 ms, and a lock file at least 60 seconds old is deleted
                // and then taken anew.
                while (!lockFile.createNewFile()) {
                    if (System.currentTimeMillis() - lockFile.lastModified() >= LOCK_TIMEOUT_MS) {
                        lockFile.delete();
                        continue;
                    }
                    try {
                        // An interrupt is swallowed and the wait goes on, so this loop only ends
                        // by taking the lock or through an I/O error.
                        Thread.sleep(200); // .2 second
                    } catch (InterruptedException ex) {

                    }
                }
            } catch (IOException e) {
                throw new TransformerConfigurationException(
                        "Cannot lock " + lockFile, e);
            }

            // clean up and create tmpDir
            File tmpDir = new File(cacheDir, CLASSES_DIR_NAME);
            // The shared classes directory is emptied on every build, so files from an earlier
            // compile never end up in the new jar; this step is only valid while the lock is held.
            deleteRecursively(tmpDir);
            tmpDir.mkdir();
            return tmpDir;
        }

        static void addDirectoryToJar(JarOutputStream jarOutputStream,
                File directory, String prefix, byte[] buffer)
                throws IOException {

            FileInputStream inputStream;
            File[] files = directory.listFiles();
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                // Entry names are relative to the classes directory and use '/' as separator; for
                // example, ct/T.class for a file T.class in directory ct.
                String entryName = prefix == null ? file.getName() : prefix
                        + '/' + file.getName();
                if (file.isDirectory()) {
                    // Directories get their own entry ending in '/' before their contents are
                    // added recursively.
                    jarOutputStream
                            .putNextEntry(new JarEntry(entryName + '/'));
                    jarOutputStream.closeEntry();
                    addDirectoryToJar(jarOutputStream, file, entryName, buffer);
                } else {
                    jarOutputStream.putNextEntry(new JarEntry(entryName));
                    inputStream = new FileInputStream(file);
                    try {
                        // The same 4096-byte buffer is reused for every file in the whole tree.
                        int size = inputStream.read(buffer);
                        while (size >= 0) {
                            jarOutputStream.write(buffer, 0, size);
                            size = inputStream.read(buffer);
                        }
                    } finally {
                        inputStream.close();
                    }
                    jarOutputStream.closeEntry();
                }
            }
        }

        /**
         * Writes the serialized metadata followed by a jar of the classes
         * directory to a new file in the cache dir, then releases the lock.
         * On an I/O error the file is deleted.
         */
        public static File packageJar(File classesDir, String systemId,
                File[] dependencies, String[] pluginNames)
                throws TransformerConfigurationException {
            File jarFile = null;
            BufferedOutputStream bufferedOutputStream = null;
            File cacheDir = classesDir.getParentFile();
            File lockFile = new File(cacheDir, LOCK_FILE_NAME);
            try {
                int ix = 0;
                // Tries prefix0.jar, prefix1.jar and so on until createNewFile succeeds, so
                // concurrent builds for the same system id never overwrite each other's jar.
                while (true) {
                    String prefix = hashPrefix(systemId);
                    jarFile = new File(cacheDir, prefix + ix++ + ".jar");
                    if (jarFile.createNewFile())
                        break;
                }

                // metadata
                JarCacheMetadata metadata = new JarCacheMetadata();
                metadata.systemId = systemId;
                metadata.dependencies = dependencies;
                // Without dependencies, buildTime is the current time. With them, it is the newest
                // modification time among them (0 for an empty array); for example, files modified
                // at 1000 and 2000 give 2000, and any later edit makes the jar stale.
                if (dependencies == null)
                    metadata.buildTime = System.currentTimeMillis();
                else {
                    for (int i = 0; i < dependencies.length; i++)
                        metadata.buildTime = Math.max(metadata.buildTime,
                                dependencies[i].lastModified());
                }
                metadata.pluginNames = pluginNames;
                ByteArrayOutputStream metadataBytes = new ByteArrayOutputStream();
                ObjectOutputStream stream = new ObjectOutputStream(
                        metadataBytes);
                stream.writeObject(metadata);
                stream.close();

                // jar
                bufferedOutputStream = new BufferedOutputStream(
                        new FileOutputStream(jarFile));
                // The serialized metadata is written first, followed by the jar data, so
                // readMetadata can deserialize it from the start of the file without opening the
                // file as a jar.
                metadataBytes.writeTo(bufferedOutputStream);
                JarOutputStream jarOutputStream = new JarOutputStream(
                        bufferedOutputStream);
                byte[] buffer = new byte[4096];
                addDirectoryToJar(jarOutputStream, classesDir, null, buffer);

                jarOutputStream.close();
                return jarFile;
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    if (bufferedOutputStream != null)
                        bufferedOutputStream.close();
                } catch (IOException f) {
                }
                // A partly written jar is deleted, so later lookups do not have to age it out as
                // unreadable.
                jarFile.delete();
                throw new TransformerConfigurationException(
                        "Cannot write transformer jar " + jarFile, e);
            } finally {
                // The lock is released whether packaging succeeded or failed. Callers mark success
                // so that they do not release it again.
                lockFile.delete();
            }

        }

        /**
         * Deletes the lock file next to the classes directory.
         */
        public static void releaseLock(File classesDir) {
            // The lock file lives next to the classes directory, in the cache directory returned
            // by getParentFile.
            File lockFile = new File(classesDir.getParentFile(),
                    LOCK_FILE_NAME);
            lockFile.delete();
        }
    }

    /**
     * Metadata stored at the start of a cached jar file: system id,
     * dependencies, build time and plugin names.
     */
    static class JarCacheMetadata implements Serializable {

        String systemId;

        File dependencies[];

        long buildTime;

        String[] pluginNames;

        boolean isStale() {
            // A jar without dependency information is never stale here; old ones are only removed
            // by the three-hour cleanup.
            if (dependencies == null)
                return false;
            for (int i = 0; i < dependencies.length; i++) {
                File file = dependencies[i];
                // A dependency that has been deleted also makes the jar stale, so it is not reused
                // for a stylesheet whose inputs have changed.
                if (!file.exists())
                    return true;
                else if (file.lastModified() > buildTime)
                    return true;
            }
            return false;
        }
    }

}
