package com.britelix;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Helpers for the tests: the mod's log, made jars, a restart and its private state. */
public final class TestSupport {

    private TestSupport() {}

    /** The messages the mod logs from now on. */
    public static List<String> captureLog() {
        // Log calls can come from pool threads while a test reads, so adds and reads must not
        // clash.
        List<String> lines = new CopyOnWriteArrayList<>();
        // A random name keeps each appender apart; none is ever removed, so every earlier list
        // keeps filling too.
        AbstractAppender appender = new AbstractAppender(UUID.randomUUID().toString(), null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) { lines.add(event.getMessage().getFormattedMessage()); }
        };
        // log4j does not hand events to an appender that is not started.
        appender.start();
        ((Logger) LogManager.getLogger("BriteLix")).addAppender(appender);
        return lines;
    }

    /** A jar holding each name with the text after it. */
    public static File jar(File file, String... namesAndTexts) throws IOException {
        // getAbsoluteFile gives a parent even for a bare name, where getParentFile alone is null.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Arguments come in name, text pairs; an odd count throws
            // ArrayIndexOutOfBoundsException after the earlier entries are written.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    /** A new copy of every class, as the game's next start has: all static state is new. */
    public static ClassLoader restart() throws IOException {
        // The parent is the system loader's parent, so no class on the class path is found there
        // and each is loaded again here.
        return new URLClassLoader(classPath(), ClassLoader.getSystemClassLoader().getParent());
    }

    /** The test run's class path, which restart() loads anew. */
    public static URL[] classPath() throws IOException {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        return urls.toArray(new URL[0]);
    }

    /**
     * Reads a private field declared on type itself, not an inherited one; target is null for a
     * static field.
     */
    public static Object field(Class<?> type, Object target, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
