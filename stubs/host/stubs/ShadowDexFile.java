// Stand-in for the part of the Android host that lists an app's classes: Robolectric's DexFile
// can't list entries, so this shadow lists the classes on the class path (folders and jars).
// Registered in src/test/resources/robolectric.properties, for the tests and the example alike.
package stubs;

import dalvik.system.DexFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;

@Implements(DexFile.class)
public class ShadowDexFile {

    private String fileName;

    @Implementation
    protected void __constructor__(String fileName) {
        this.fileName = fileName;
    }

    @Implementation
    protected Enumeration<String> entries() throws IOException {
        List<String> classNames = new ArrayList<>();
        for (String element : System.getProperty("java.class.path").split(File.pathSeparator)) {
            File file = new File(element);
            if (file.isDirectory()) {
                Path root = file.toPath();
                try (Stream<Path> paths = Files.walk(root)) {
                    paths.map(path -> root.relativize(path).toString().replace(File.separatorChar, '/'))
                            .forEach(name -> addClassName(classNames, name));
                }
            } else if (file.isFile() && element.endsWith(".jar")) {
                try (JarFile jar = new JarFile(file)) {
                    jar.stream().forEach(entry -> addClassName(classNames, entry.getName()));
                }
            }
        }
        return Collections.enumeration(classNames);
    }

    private static void addClassName(List<String> classNames, String path) {
        if (path.endsWith(".class")) {
            classNames.add(path.substring(0, path.length() - ".class".length()).replace('/', '.'));
        }
    }

    @Implementation
    protected String getName() {
        return fileName;
    }

    @Implementation
    protected void close() {
    }
}
