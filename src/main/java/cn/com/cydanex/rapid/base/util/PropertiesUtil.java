package cn.com.cydanex.rapid.base.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtil {

	/**
	 * Reads a properties file from the classpath; a missing resource throws FileNotFoundException.
	 */
	public static Properties load(String resource) throws IOException {
		InputStream in = PropertiesUtil.class.getClassLoader().getResourceAsStream(resource);
		if (in == null) {
			throw new FileNotFoundException("classpath resource not found: " + resource);
		}
		Properties props = new Properties();
		try {
			props.load(in);
		} finally {
			in.close();
		}
		return props;
	}

}
