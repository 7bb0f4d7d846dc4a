package udms.core.DIndex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public class PropertyUtil
{
	/**
	 * Load from a property file.
	 *
	 * @param path the path of property file
	 * @return the properties
	 */
	public static Properties loadProperties(String path)
	{
		File file = new File(path);
		return loadProperties(file);
	}

	/**
	 * Resolves the path against this class's location, so a path without a leading slash is looked
	 * up relative to this package. The resource URL is returned as text.
	 */
	public static String getPropertiesFilePath(final String path)
	{
		final URL resource = PropertyUtil.class.getResource(path);
		if (resource==null) throw new RuntimeException(path+" not in classpath");
		return resource.toString();
	}
	/**
	 * Load from a property file.
	 *
	 * @param file the property file
	 * @return the properties
	 */
	public static Properties loadProperties(File file)
	{
		// Any IOException, including a missing file, is rethrown unchecked, so callers never
		// handle a checked exception.
		Properties properties = new Properties();
		try (FileInputStream inStream = new FileInputStream(file))
		{
			properties.load(inStream);
		}
		catch (IOException e)
		{
			throw new RuntimeException("unable to load kata.properties", e);
		}
		return properties;
	}

	/**
	 * Load from a property resource, e.g. one packaged inside a jar.
	 *
	 * @param url the URL of the property resource
	 * @return the properties
	 */
	public static Properties loadProperties(URL url)
	{
		Properties properties = new Properties();
		try (InputStream inStream = url.openStream())
		{
			properties.load(inStream);
		}
		catch (IOException e)
		{
			throw new RuntimeException("unable to load " + url, e);
		}
		return properties;
	}
}
