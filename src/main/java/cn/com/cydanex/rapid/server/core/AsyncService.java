/*
 * Base class for services that answer later. The dispatcher writes no reply for an AsyncService.
 * Instead the service works through an AsyncResponseImple, which wraps the real response together
 * with the connection (a SocketChannel or a tms_net_main.socket) and the dispatcher's
 * AfterAsyncService callback. The subclass fills the response through the wrapper and calls done,
 * which runs exception handling and interceptor cleanup and then sends the reply.
 */
package cn.com.cydanex.rapid.server.core;

import cn.com.cydanex.rapid.server.core.impl.DefaultResponseImpl;
import cn.com.cydanex.rapid.server.ext.LogGatherAppender;
import cn.com.cydanex.rapid.server.message.Message;
import cn.com.cydanex.rapid.znet.service_disp;
import cn.com.cydanex.rapid.znet.tms_net_main;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/***
 * service 异步抽象类,定义异步服务接口 
 *
 */
public abstract class AsyncService implements Service{
	
	/****
	 * 异步返回方法
	 * 
	 * @param request 请求对象
	 * @param response 应答对象
	 * @param channel SocketChannel 
	 * @param afterAsyncService interceptor执行回调函数
	 */
	public void doService(Request request, Response response, SocketChannel channel, 
			ServiceDispatcher.AfterAsyncService afterAsyncService){
		// Wrapping the response lets the single-argument doService from Service run unchanged,
		// while done can still reach the channel and the callback.
		this.doService(request, new AsyncResponseImple(response, channel, afterAsyncService));
	}
	
	/****
	 * 异步返回方法
	 * 
	 * @param request 请求对象
	 * @param response 应答对象
	 * @param sock tms_net_main.socket 
	 * @param afterAsyncService interceptor执行回调函数
	 */
	public void doService(Request request, Response response, tms_net_main.socket sock, 
			ServiceDispatcher.AfterAsyncService afterAsyncService){
		// Same wrapping for the tms_net_main transport; done sends through sock instead of a
		// channel.
		this.doService(request, new AsyncResponseImple(response, sock, afterAsyncService));
	}

	/**
	 * AsyncResponseImple 异步响应接口实现类
	 * 
	 */
	public class AsyncResponseImple implements Response{

		/**
		 * Only one of sock and channel is set, depending on the constructor used; done takes the
		 * sock path when sock is non-null and otherwise uses channel.
		 */
		private tms_net_main.socket sock;
		private SocketChannel channel;
		/**
		 * Every Response method below forwards to res. done casts res to DefaultResponseImpl to
		 * get the message, so res must be of that type.
		 */
		private Response res;
		/**
		 * May be null, in which case done skips exception handling and the interceptor callbacks
		 * and only sends the reply.
		 */
		private ServiceDispatcher.AfterAsyncService afterAsyncService;
		
		private final Log log = LogFactory.getLog(AsyncResponseImple.class);
		/**
		 * Read once at construction, so a later change of log level does not affect this response.
		 */
		private final boolean DEBUG_ENABLED = log.isDebugEnabled();
		
		public AsyncResponseImple(Response res, SocketChannel channel, ServiceDispatcher.AfterAsyncService afterAsyncService){
			this.res = res;
			this.channel = channel;
			this.afterAsyncService = afterAsyncService;
		}
		
		public AsyncResponseImple(Response res, tms_net_main.socket sock, ServiceDispatcher.AfterAsyncService afterAsyncService){
			this.res = res;
			this.sock = sock;
			this.afterAsyncService = afterAsyncService;
		}
		
		/**
		 * 除了调用AsyncService的响应方法，还需调用此方法,将应答写回客户端
		 * 
		 * @param req 请求对象
		 * @param e 异常对象
		 * @throws Exception 异常对象
		 */
		public void done(final Request req, final Exception e) throws Exception {
			// Given a dispatcher's callback, e sets the return code and afterService runs, as for a
			// sync service, before the reply is sent.
			if(afterAsyncService != null){
				if(e != null){
					afterAsyncService.handlerServiceException(req, res, AsyncService.this, e);
				}
				afterAsyncService.triggerAfterService(req, res, AsyncService.this, e);
			}
			if(sock != null){
				Message msg = ((DefaultResponseImpl)res).getMessage();
				// In debug mode the gathered log lines are joined after a leading newline
				// (["a","b"] gives "\nab") and added to the reply under debug_for_autotest.
				if(DEBUG_ENABLED){
					StringBuilder sb = new StringBuilder("\n");
					List<String> list = LogGatherAppender.getLogsAndClear();
					if(list!=null){
						for(String s: list){
							sb.append(s);
						}
					}
					res.setData("debug_for_autotest", sb.toString());
				}
    			sock.send_result(msg);
			}else{
				// Channel path: encode the message, write it once, then close the channel whether
				// or not the write failed; errors are only printed.
				try {
					Message msg = ((DefaultResponseImpl)res).getMessage();
					channel.write(service_disp.encode_message(msg));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				try {
					channel.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}

		@Override
		public String getReturnCode() {
			// Each accessor forwards to the wrapped response, so done sees everything the service
			// set through this wrapper.
			return res.getReturnCode();
		}
		
		@Override
		public void setReturnCode(String returnCode) {
			res.setReturnCode(returnCode);
		}

		@Override
		public void setContentType(String contentType) {
			res.setContentType(contentType);
		}

		@Override
		public String getContentType() {
			return res.getContentType();
		}

		@Override
		public void setData(String key, Object value) {
			res.setData(key, value);
		}

		@Override
		public Object getData(String key) {
			return res.getData(key);
		}

		@Override
		public void removeData(String key) {
			res.removeData(key);
		}

		@Override
		public Map<String, Object> getDataMap() {
			return res.getDataMap();
		}

		@Override
		public Map<String, Object> getHeadMap() {
			return res.getHeadMap();
		}
		
	}
}
