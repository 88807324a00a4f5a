/*
 * Extracts a platform-specific native library bundled under /native/ on the classpath into a
 * temporary file, then loads that copy with System.load. The load method builds the resource name
 * with lib_name_os and the temp-file suffix with lib_name_suffix; both depend on the os.name
 * property. It copies the resource bytes into the file before loading it. stream_len only counts
 * the remaining bytes of a stream.
 */
package cn.com.cydanex.rapid.znet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class load_native
{
	private static String lib_name_os(String lib_name)
	{
		String os_name = System.getProperty("os.name").toUpperCase();
		String data_model = System.getProperty("sun.arch.data.model");
		if (os_name.indexOf("WIN") == 0)
		{
			// Example: on 64-bit Windows, "cnet" becomes libcnet_win_64.dll. Any OS name that does
			// not start with WIN or AIX falls through to the Linux name, for example
			// libcnet_linux_64.so.
			return new StringBuilder("lib").append(lib_name).append("_win_").append(data_model).append(".dll").toString();
		}
		else if(os_name.indexOf("AIX") == 0){
			return new StringBuilder("lib").append(lib_name).append("_aix_").append(data_model).append(".so").toString();
		}
		return new StringBuilder("lib").append(lib_name).append("_linux_").append(data_model).append(".so").toString();
	}

	private static String lib_name_suffix()
	{
		String os_name = System.getProperty("os.name").toUpperCase();
		if (os_name.indexOf("WIN") == 0)
		{
			return ".dll";
		}
		return ".so";
	}

	static long stream_len(InputStream ins) throws IOException
	{
		long ret = 0;
		byte[] buffer = new byte[1024];
		int i;
		// read returns -1 at end of stream, which ends the loop; a zero-byte read also stops
		// counting.
		for (i = ins.read(buffer); i > 0; i = ins.read(buffer))
		{
			ret += i;
		}
		return ret;
	}

	public synchronized static void load(String lib_name) throws IOException
	{
		InputStream ins = null;
		FileOutputStream outs = null;
		int i;

		String lib_name_os = lib_name_os(lib_name);
		// Each call creates a file with a unique generated name, which is deleted when the JVM
		// exits.
		File extractedLibFile = File.createTempFile("tms_" + lib_name + "_" + System.getProperty("sun.arch.data.model") + "_", lib_name_suffix());
		extractedLibFile.setExecutable(true);
		{
			extractedLibFile.deleteOnExit();
			try
			{
				ins = load_native.class.getResourceAsStream(new StringBuilder("/native/").append(lib_name_os).toString());
				outs = new FileOutputStream(extractedLibFile);
				byte[] buffer = new byte[4096];
				i = ins.read(buffer);
				while (i > 0)
				{
					outs.write(buffer, 0, i);
					i = ins.read(buffer);
				}
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				throw new Error(new StringBuilder("无法生成jni文件:").append(extractedLibFile.toString()).toString());
			}
			finally
			{
				if (ins != null)
					ins.close();
				if (outs != null)
					outs.close();
			}
		}
		// Loading happens only after the finally block has closed the output stream, so every
		// copied byte is on disk before the library is opened.
		System.load(extractedLibFile.toString());
	}
	public static void main(String[] args){}
}
