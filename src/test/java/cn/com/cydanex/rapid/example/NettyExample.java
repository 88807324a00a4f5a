package cn.com.cydanex.rapid.example;

import cn.com.cydanex.rapid.server.core.Server;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the Netty listener on the framework's XML and the example services.
 */
public class NettyExample {

	@SuppressWarnings("resource")
	public static void main(String[] args) {
		new ClassPathXmlApplicationContext("rapid-server.xml", "example-service.xml")
				.getBean(Server.class).start_bak();
	}
}
