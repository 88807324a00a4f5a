/*
 * Starts the server process. A static initializer loads server.properties and, if
 * server.startupHook names a class, loads that class before the logger exists. main then builds a
 * Spring context from the configured XML files and calls start on every Server bean it finds.
 */
package cn.com.cydanex.rapid.server;

import cn.com.cydanex.rapid.base.util.PropertiesUtil;
import cn.com.cydanex.rapid.server.core.Server;

import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class Bootstrap {
	
	private final static Log log;
	
	private static Properties sysconfig = null;
	
	static {
		try {
			// Any exception from loading the properties or the hook class prints its trace and
			// ends the JVM with status 1.
			sysconfig = PropertiesUtil.load("server.properties");
			String startupHookClass = sysconfig.getProperty("server.startupHook");
			if(startupHookClass!=null){
				// Class.forName initializes the named class, so its static code runs before the
				// logger below is created.
				Class.forName(startupHookClass);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		
		log = LogFactory.getLog(Bootstrap.class);
		log.info("Start Rapid Server ... ");
	}

	@SuppressWarnings("resource")
	public static void main(String[] args) {
		// 1. 加载spring配置文件
		String configFilePath = sysconfig.getProperty("spring.configfile");
		// spring.configfile may list several classpath resources separated by commas;
		// "a.xml,b.xml" becomes two locations.
		ApplicationContext context = new ClassPathXmlApplicationContext(
				configFilePath.split(","));
		log.debug("Load Config File:"+configFilePath);
		
		// 2. 获取server的bean信息, 并顺序执行
		Map<String, Server> servers = context.getBeansOfType(Server.class);
		// Servers start one at a time in the map's iteration order, and each start call returns
		// before the next server's begins.
		for (String name : servers.keySet()) {
			Server server = servers.get(name);
			log.info("start server [" + name + "].");
			server.start();
		}

	}

}
