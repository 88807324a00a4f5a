package cn.com.cydanex.rapid.server.ext;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Gathers every event, formatted by the layout, in one list shared by all instances, so that a
 * reply can carry the lines logged while it was served.
 */
public class LogGatherAppender extends AppenderSkeleton {

	private static List<String> logs = new ArrayList<String>();

	@Override
	protected void append(LoggingEvent event) {
		String line = layout.format(event);
		synchronized (LogGatherAppender.class) {
			logs.add(line);
		}
	}

	public static synchronized void clear() {
		logs.clear();
	}

	public static synchronized List<String> getLogsAndClear() {
		List<String> gathered = logs;
		logs = new ArrayList<String>();
		return gathered;
	}

	@Override
	public boolean requiresLayout() {
		return true;
	}

	@Override
	public void close() {
	}
}
