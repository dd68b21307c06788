// Stand-in for Forge's Configuration: a config file in Forge's text form, really read and written:
//   category {
//       # comment
//       B:name=true
//       I:name=4
//   }
package net.minecraftforge.common.config;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class Configuration {
    private final File file;
    /** category -> ("B:name" -> value), in file order. */
    private final Map<String, Map<String, String>> categories = new TreeMap<>();
    private final Map<String, String> comments = new HashMap<>();
    private boolean changed = false;

    public Configuration(File file) {
        this.file = file;
    }

    public void load() {
        categories.clear();
        if (!file.exists()) return;
        try {
            Map<String, String> category = null;
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (line.endsWith("{")) category = category(line.substring(0, line.length() - 1).trim());
                else if (line.equals("}")) category = null;
                else if (category != null && eq > 0) category.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean getBoolean(String name, String category, boolean defaultValue, String comment) {
        // Any text other than true, ignoring case, reads as false here; Forge returns the default
        // for a value that is not a boolean.
        return Boolean.parseBoolean(get(category, "B:" + name, String.valueOf(defaultValue), comment));
    }

    /** A value outside minValue..maxValue comes back, and is written back, as the nearest bound. */
    public int getInt(String name, String category, int defaultValue, int minValue, int maxValue, String comment) {
        // A value that is not a number throws NumberFormatException here, whereas Forge falls back
        // to the default.
        int value = Integer.parseInt(get(category, "I:" + name, String.valueOf(defaultValue), comment));
        int clamped = Math.max(minValue, Math.min(maxValue, value));
        if (clamped != value) {
            // The clamped value replaces the stored value here; Forge returns it clamped but
            // leaves the stored value as it was.
            category(category).put("I:" + name, String.valueOf(clamped));
            changed = true;
        }
        return clamped;
    }

    public boolean hasChanged() { return changed; }

    public void save() {
        StringBuilder out = new StringBuilder("# Configuration file\n");
        for (Map.Entry<String, Map<String, String>> category : categories.entrySet()) {
            out.append('\n').append(category.getKey()).append(" {\n");
            for (Map.Entry<String, String> entry : category.getValue().entrySet()) {
                String comment = comments.get(category.getKey() + "." + entry.getKey());
                if (comment != null) out.append("    # ").append(comment).append('\n');
                out.append("    ").append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
            }
            out.append("}\n");
        }
        try {
            file.getAbsoluteFile().getParentFile().mkdirs();
            Files.write(file.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
            changed = false;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The value in the file, or the default, which is then added to it. */
    private String get(String category, String key, String defaultValue, String comment) {
        comments.put(category + "." + key, comment);
        String value = category(category).get(key);
        if (value == null) {
            category(category).put(key, value = defaultValue);
            changed = true;
        }
        return value;
    }

    private Map<String, String> category(String name) {
        return categories.computeIfAbsent(name, n -> new LinkedHashMap<>());
    }
}
