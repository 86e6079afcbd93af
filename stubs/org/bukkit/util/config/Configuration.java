// Stand-in for the Bukkit API's Configuration: a YAML file of flat keys, read and written with SnakeYAML.
package org.bukkit.util.config;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class Configuration {
	private final File file;
	private Map<String, Object> root = new LinkedHashMap<>();

	public Configuration(File file) {
		this.file = file;
	}

	public void load() {
		root = new LinkedHashMap<>();
		if (file.exists()) {
			try (Reader reader = new FileReader(file)) {
				final Map<String, Object> read = new Yaml().load(reader);
				if (read != null) {
					root.putAll(read);
				}
			} catch (final IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	public boolean save() {
		file.getAbsoluteFile().getParentFile().mkdirs();
		final DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		try (Writer writer = new FileWriter(file)) {
			new Yaml(options).dump(root, writer);
			return true;
		} catch (final IOException e) {
			return false;
		}
	}

	/**
	 * Takes path as one flat key, where Bukkit's Configuration follows dots into nested sections.
	 */
	public Object getProperty(String path) {
		return root.get(path);
	}

	public void setProperty(String path, Object value) {
		root.put(path, value);
	}

	public void removeProperty(String path) {
		root.remove(path);
	}

	public String getString(String path, String def) {
		final Object value = root.get(path);
		return value == null ? def : value.toString();
	}
}
