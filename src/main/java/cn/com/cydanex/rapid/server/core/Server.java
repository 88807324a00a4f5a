/*
 * Listener that Bootstrap starts. start opens a tms_net_main on the configured port with a worker
 * count and timeout, and shutdown closes it, so shutdown must come after start. start_bak is a
 * Netty 3 alternative that builds a pipeline from handler bean names looked up in the
 * ServiceContext and binds the port. The port defaults to 8800 and the timeout to 5.
 */
package cn.com.cydanex.rapid.server.core;

import cn.com.cydanex.rapid.znet.tms_net_main;
import cn.com.cydanex.rapid.znet.znet_main;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

public class Server {
	
	private static Log logger = LogFactory.getLog(Server.class);
	
	/**
	 * Zero or less selects a default: 8 workers in start, or Netty's own default worker count in
	 * start_bak.
	 */
	private int workerCount = 0;
	private int port = 8800;
	/**
	 * Passed unchanged to tms_net_main, which determines its unit.
	 */
	private int timeout = 5;
	
	/**
	 * Handler bean names in pipeline order, used only by start_bak; each name must resolve to a
	 * ChannelHandler in the ServiceContext.
	 */
	private String[] channelHandlers;
	
	private ServiceContext serviceContext;
	
	/**
	 * Null until start runs, which is why shutdown must follow start.
	 */
	private znet_main m_znet;
	
	public void setPort(int port) {
		this.port = port;
	}
	
	public int getPort() {
		return this.port;
	}
	
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	public int getTimeout() {
		return this.timeout;
	}
	
	public int getWorkerCount() {
		return workerCount;
	}

	public void setWorkerCount(int workerCount) {
		this.workerCount = workerCount;
	}
	
	public void setChannelHandlers(String[] channelHandlers) {
		this.channelHandlers = channelHandlers;
	}
	
	public void setServiceContext(ServiceContext serviceContext) {
		this.serviceContext = serviceContext;
	}

	public void start() {
		logger.info("start listening port： "+port);
		// workerCount 0 gives 8 workers, and workerCount 16 gives 16.
		m_znet = new tms_net_main(port, workerCount>0 ? workerCount : 8, timeout);
	}
	
	public void shutdown() {
		m_znet.shutdown();
	}
	
	public void start_bak() {
		ChannelFactory factory = workerCount > 0 ? new NioServerSocketChannelFactory(
				Executors.newCachedThreadPool(), Executors.newCachedThreadPool(),
				workerCount)
				: new NioServerSocketChannelFactory(Executors.newCachedThreadPool(),
						Executors.newCachedThreadPool());

		ChannelPipelineFactory pipelineFactory = new ChannelPipelineFactory() {
			// Netty calls this for each new connection, so handlers are fetched from the context
			// again for every channel; a singleton handler bean is shared by all channels.
			public ChannelPipeline getPipeline() throws Exception {
				// Create a default pipeline implementation.
				ChannelPipeline pipeline = Channels.pipeline();
				for(String handlerName : Server.this.channelHandlers){
					Server.logger.debug("Loading Handler:"+handlerName);
					ChannelHandler channelHandler = Server.this.serviceContext.getBean(handlerName, ChannelHandler.class);
					pipeline.addLast(handlerName, channelHandler);
				}
				return pipeline;
			}
		};
		
		ServerBootstrap bootstrap = new ServerBootstrap(factory);
		bootstrap.setPipelineFactory(pipelineFactory);
		bootstrap.setOption("tcpNoDelay", true);
		
		logger.info("start listening port： "+port);
		bootstrap.bind(new InetSocketAddress(port));
	}

}
