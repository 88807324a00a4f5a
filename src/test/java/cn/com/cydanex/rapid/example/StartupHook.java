package cn.com.cydanex.rapid.example;

import org.apache.log4j.LogManager;

/**
 * Example startup hook (server.startupHook): Bootstrap initialises it before creating its logger.
 */
public class StartupHook {

	public static final boolean RAN_BEFORE_BOOTSTRAP_LOG = LogManager
			.exists("cn.com.cydanex.rapid.server.Bootstrap") == null;

	static {
		System.out.println("startup hook loaded");
	}
}
