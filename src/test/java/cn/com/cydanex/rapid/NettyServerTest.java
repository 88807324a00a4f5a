package cn.com.cydanex.rapid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.cydanex.rapid.server.core.ConnectControl;
import cn.com.cydanex.rapid.server.core.DecoderException;
import cn.com.cydanex.rapid.server.core.Request;
import cn.com.cydanex.rapid.server.core.Response;
import cn.com.cydanex.rapid.server.core.Server;
import cn.com.cydanex.rapid.server.core.Service;
import cn.com.cydanex.rapid.server.core.ServiceDispatcher;
import cn.com.cydanex.rapid.server.core.ServiceException;
import cn.com.cydanex.rapid.server.core.ServiceInterceptor;
import cn.com.cydanex.rapid.server.core.impl.H32MessageDecoder;
import cn.com.cydanex.rapid.server.core.impl.ServiceInterceptorAdapter;
import cn.com.cydanex.rapid.server.ext.DebugServiceInterceptor;
import cn.com.cydanex.rapid.server.ext.LogGatherAppender;
import cn.com.cydanex.rapid.server.message.Message;
import cn.com.cydanex.rapid.server.message.impl.H32MessageHeadConvert;
import cn.com.cydanex.rapid.server.message.impl.VTDXMLMessageBodyConver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.embedder.CodecEmbedderException;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * Server.start_bak() on the framework's XML, the example services and a scripted sync service
 * TS0001, with the dispatcher's interceptors: return-code text, debug lines and a veto.
 */
public class NettyServerTest {

	private static int port;

	/** Answers with the request's data, or fails as the request's "case" says. */
	public static class ScriptedService implements Service {
		@Override
		public void doService(Request request, Response response) {
			LogFactory.getLog(ScriptedService.class).info("scripted " + request.getParameter("case"));
			if ("service".equals(request.getParameter("case"))) {
				response.setReturnCode((String) request.getParameter("preset"));
				ServiceException e = new ServiceException("scripted");
				e.setEcode("00000042");
				throw e;
			}
			if ("kept".equals(request.getParameter("case"))) {
				response.setReturnCode("00000007");
				throw new ServiceException("scripted");
			}
			if ("other".equals(request.getParameter("case"))) {
				throw new IllegalStateException("scripted");
			}
			response.setData("echo", request.getParameter("value"));
			response.setReturnCode("00000000");
		}
	}

	@BeforeClass
	public static void startNetty() throws IOException {
		GenericXmlApplicationContext ctx = new GenericXmlApplicationContext();
		ctx.load("classpath:rapid-server.xml", "classpath:example-service.xml");
		ctx.getBeanFactory().registerSingleton("TS0001", new ScriptedService());
		ctx.refresh();
		ServiceInterceptor veto = new ServiceInterceptorAdapter() {
			@Override
			public boolean preService(Request request, Response response, Service service) {
				response.setReturnCode("00000403");
				return request.getParameter("veto") == null;
			}
		};
		ctx.getBean(ServiceDispatcher.class).setInterceptors(new ServiceInterceptor[] {
				ctx.getBean("retCodeMsgServiceInterceptor", ServiceInterceptor.class),
				new DebugServiceInterceptor(), veto });
		port = Frames.freePort();
		Server server = ctx.getBean(Server.class);
		server.setPort(port);
		server.setWorkerCount(1);
		server.start_bak();
	}

	private static Message call(String code, String... nameValues) throws IOException {
		return Frames.call(port, code, nameValues);
	}

	@Test
	public void exampleServiceAnswers() throws IOException {
		Message msg = call("AB0013", "name", "Rapid");
		assertEquals("AB", msg.getHead("ServiceCode"));
		assertEquals("0013", msg.getHead("TransactionCode"));
		assertEquals("00000000", msg.getHead("ReturnCode"));
		assertEquals("Hello, Rapid", msg.getData("greeting"));
		// No text for this code: ReturnMsg falls back to the code.
		assertEquals("00000000", msg.getData("ReturnMsg"));
	}

	@Test
	public void failuresMapToErrorCodes() throws IOException {
		assertEquals("00001404", call("ZZ0001").getHead("ReturnCode"));

		Message service = call("TS0001", "case", "service");
		assertEquals("00000042", service.getHead("ReturnCode"));
		assertNull(service.getData("echo"));
		assertEquals("00000042", call("TS0001", "case", "service", "preset", "0").getHead("ReturnCode"));

		assertEquals("00000007", call("TS0001", "case", "kept").getHead("ReturnCode"));

		Message other = call("TS0001", "case", "other");
		assertEquals("00001999", other.getHead("ReturnCode"));
		assertEquals("服务未知错误", other.getData("ReturnMsg"));
	}

	@Test
	public void vetoRepliesAtOnceAfterTheEarlierInterceptors() throws IOException {
		Message msg = call("TS0001", "value", "v", "veto", "yes");
		assertEquals("00000403", msg.getHead("ReturnCode"));
		assertNull("the service did not run", msg.getData("echo"));
		assertEquals("00000403", msg.getData("ReturnMsg"));
		assertEquals("\n", msg.getData("debug_for_autotest"));
	}

	@Test
	public void debugInterceptorAddsTheGatheredLines() throws IOException {
		LogGatherAppender appender = new LogGatherAppender();
		appender.setLayout(new PatternLayout("%m%x%n"));
		Logger.getRootLogger().addAppender(appender);
		try {
			LogGatherAppender.clear();
			Message msg = call("TS0001", "case", "echo", "value", "v");
			assertEquals("v", msg.getData("echo"));
			// %x is the tag ConnectControl pushed for the connection.
			String debug = (String) msg.getData("debug_for_autotest");
			assertTrue(debug, debug.matches("\nscripted echo \\(channel:0x[0-9a-f]{8}, 127\\.0\\.0\\.1:\\d+\\) \n"));
		} finally {
			Logger.getRootLogger().removeAppender(appender);
		}
	}

	@Test
	public void connectionsSharingTheWorkerEachClose() throws Exception {
		Logger control = Logger.getLogger(ConnectControl.class);
		LogGatherAppender appender = new LogGatherAppender();
		appender.setLayout(new PatternLayout("%m"));
		control.setLevel(Level.DEBUG);
		control.addAppender(appender);
		try {
			LogGatherAppender.clear();
			// The one worker serves both; the idle connection opens first and closes last.
			Socket idle = new Socket(InetAddress.getLoopbackAddress(), port);
			call("AB0013", "name", "Rapid");
			idle.close();
			List<String> lines = new ArrayList<String>();
			for (int i = 0; i < 100 && Collections.frequency(lines, "channel closed.") < 2; i++) {
				Thread.sleep(50);
				lines.addAll(LogGatherAppender.getLogsAndClear());
			}
			assertEquals(lines.toString(), 2, Collections.frequency(lines, "channel closed."));
		} finally {
			control.removeAppender(appender);
			control.setLevel(null);
		}
	}

	@Test
	public void decoderWaitsForWholeFramesAndRejectsBadLengths() {
		byte[] frame = Frames.request("AB0013", "name", "Rapid");
		DecoderEmbedder<Message> embedder = decoder();
		embedder.offer(ChannelBuffers.wrappedBuffer(Arrays.copyOf(frame, 40)));
		assertNull(embedder.poll());
		embedder.offer(ChannelBuffers.wrappedBuffer(Arrays.copyOfRange(frame, 40, frame.length)));
		assertEquals("Rapid", embedder.poll().getData("name"));

		String tooLong = String.format("%08d", H32MessageDecoder.maxLength + 1);
		for (String length : new String[] { "0000004x", tooLong }) {
			try {
				decoder().offer(ChannelBuffers.wrappedBuffer((length + "AB      0013XM         0").getBytes()));
				fail("length " + length + " accepted");
			} catch (CodecEmbedderException e) {
				assertTrue(e.getCause() instanceof DecoderException);
			}
		}
	}

	private static DecoderEmbedder<Message> decoder() {
		H32MessageDecoder decoder = new H32MessageDecoder();
		decoder.setMessageHeadConvert(new H32MessageHeadConvert());
		decoder.setMessageBodyConvert(new VTDXMLMessageBodyConver());
		return new DecoderEmbedder<Message>(decoder);
	}
}
