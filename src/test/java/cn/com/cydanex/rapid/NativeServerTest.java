package cn.com.cydanex.rapid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.cydanex.rapid.example.EchoService;
import cn.com.cydanex.rapid.example.StartupHook;
import cn.com.cydanex.rapid.server.Bootstrap;
import cn.com.cydanex.rapid.server.core.AsyncService;
import cn.com.cydanex.rapid.server.core.Request;
import cn.com.cydanex.rapid.server.core.Response;
import cn.com.cydanex.rapid.server.core.Server;
import cn.com.cydanex.rapid.server.core.Service;
import cn.com.cydanex.rapid.server.core.ServiceDispatcher;
import cn.com.cydanex.rapid.server.core.ServiceException;
import cn.com.cydanex.rapid.server.core.ServiceInterceptor;
import cn.com.cydanex.rapid.server.core.impl.DefaultRequestImpl;
import cn.com.cydanex.rapid.server.core.impl.DefaultResponseImpl;
import cn.com.cydanex.rapid.server.core.impl.ServiceInterceptorAdapter;
import cn.com.cydanex.rapid.server.ext.LogGatherAppender;
import cn.com.cydanex.rapid.server.message.Message;
import cn.com.cydanex.rapid.znet.znet_main;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The native listener, started the way a user starts it: Bootstrap.main with the test classpath's
 * server.properties (the framework's XML, the example service and the startup hook).
 */
public class NativeServerTest {

	private static int port;

	@BeforeClass
	public static void startBootstrap() throws IOException {
		port = Frames.freePort();
		System.setProperty("server.port", Integer.toString(port));
		Bootstrap.main(new String[0]);
	}

	@Test
	public void exampleServiceAnswersWithTheRequestData() throws IOException {
		assertTrue("the startup hook ran before Bootstrap's logger", StartupHook.RAN_BEFORE_BOOTSTRAP_LOG);

		Message msg = Frames.call(port, "AB0012", "name", "Rapid & <co>");
		assertEquals("AB", msg.getHead("ServiceCode"));
		assertEquals("0012", msg.getHead("TransactionCode"));
		assertEquals("XM", msg.getHead("ContentType"));
		assertEquals("00000000", msg.getHead("ReturnCode"));
		assertEquals("Rapid & <co>", msg.getData("name"));
	}

	@Test
	public void unknownCodeClosesTheConnectionWithoutReply() throws IOException {
		assertEquals(0, Frames.exchange(port, Frames.request("ZZ0001", "name", "x")).length);
	}

	@Test
	public void debugLevelAddsTheGatheredLines() throws IOException {
		Logger asyncLog = Logger.getLogger(AsyncService.AsyncResponseImple.class);
		LogGatherAppender appender = new LogGatherAppender();
		appender.setLayout(new PatternLayout("%m%n"));
		asyncLog.setLevel(Level.DEBUG);
		Logger.getRootLogger().addAppender(appender);
		try {
			LogGatherAppender.clear();
			Message msg = Frames.call(port, "AB0012", "name", "debug");
			// service_disp logs each request at INFO; that line is gathered and sent back.
			String debug = (String) msg.getData("debug_for_autotest");
			assertTrue(debug, debug.contains("AB      0012") && debug.contains("<name>debug</name>"));
		} finally {
			Logger.getRootLogger().removeAppender(appender);
			asyncLog.setLevel(null);
		}
	}

	@Test(timeout = 20000)
	public void shutdownReturnsOnceTheWorkersHaveLeft() throws IOException {
		int own = Frames.freePort();
		Server server = new Server();
		server.setPort(own);
		server.setWorkerCount(2);
		server.start();
		// A worker is left waiting for the rest of this head when shutdown is called.
		Socket half = new Socket(InetAddress.getLoopbackAddress(), own);
		half.getOutputStream().write("00000".getBytes());
		try {
			server.shutdown();
		} finally {
			half.close();
		}
		try {
			new Socket(InetAddress.getLoopbackAddress(), own).close();
			fail("still listening after shutdown");
		} catch (ConnectException expected) {
		}
	}

	@Test
	public void asyncServiceRepliesOnASocketChannelHeadThenBody() throws Exception {
		Message msg = replyOnChannel(new EchoService(), null);
		assertEquals("AB", msg.getHead("ServiceCode"));
		assertEquals("channel", msg.getData("name"));
	}

	@Test
	public void doneRunsTheDispatchersCallbackBeforeReplying() throws Exception {
		ServiceDispatcher dispatcher = new ServiceDispatcher();
		dispatcher.setInterceptors(new ServiceInterceptor[] { new ServiceInterceptorAdapter() {
			@Override
			public void afterService(Request request, Response response, Service service, Exception ex) {
				response.setData("after", ex.getMessage());
			}
		} });
		AsyncService failing = new AsyncService() {
			@Override
			public void doService(Request request, Response response) {
				ServiceException late = new ServiceException("late");
				late.setEcode("00000042");
				try {
					((AsyncResponseImple) response).done(request, late);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		Message msg = replyOnChannel(failing, dispatcher.new AfterAsyncService(0));
		assertEquals("00000042", msg.getHead("ReturnCode"));
		assertEquals("late", msg.getData("after"));
	}

	/** Runs the service on a SocketChannel, as a caller without the native library does. */
	private static Message replyOnChannel(AsyncService service, ServiceDispatcher.AfterAsyncService after)
			throws IOException {
		ServerSocketChannel listener = ServerSocketChannel.open();
		listener.socket().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		Socket client = new Socket(InetAddress.getLoopbackAddress(), listener.socket().getLocalPort());
		try {
			client.setSoTimeout(10000);
			SocketChannel channel = listener.accept();
			Message request = Frames.decode(Frames.request("AB0012", "name", "channel"));
			service.doService(new DefaultRequestImpl(request), new DefaultResponseImpl(request), channel, after);
			return Frames.decode(Frames.readAll(client.getInputStream()));
		} finally {
			client.close();
			listener.close();
		}
	}

	@Test
	public void standAloneListenerListensOn4011() throws IOException {
		try {
			new ServerSocket(4011).close();
		} catch (IOException busy) {
			Assume.assumeNoException("port 4011 is taken", busy);
		}
		znet_main.main(new String[0]);
		new Socket(InetAddress.getLoopbackAddress(), 4011).close();
	}
}
