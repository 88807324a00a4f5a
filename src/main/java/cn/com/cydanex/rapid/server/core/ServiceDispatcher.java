/*
 * Netty upstream handler that routes each decoded Message to a Service and writes one reply per
 * connection. It finds the service by service code plus transaction code, runs each interceptor's
 * preService in order, calls the service, runs afterService in reverse for the interceptors that
 * passed, and then writes the response and closes the channel. handlerServiceException turns
 * exceptions into return codes. AfterAsyncService lets an asynchronous service run the same
 * exception handling and cleanup later.
 */
package cn.com.cydanex.rapid.server.core;

import cn.com.cydanex.rapid.server.core.impl.DefaultRequestImpl;
import cn.com.cydanex.rapid.server.core.impl.DefaultResponseImpl;
import cn.com.cydanex.rapid.server.message.Message;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;

public class ServiceDispatcher extends SimpleChannelUpstreamHandler {

	private static final Log logger = LogFactory.getLog(ServiceDispatcher.class);
	
	private ServiceContext serviceContext;
	
	public void setServiceContext(ServiceContext serviceContext) {
		this.serviceContext = serviceContext;
	}
	
	/**
	 * Array order is the preService order; afterService runs in reverse. Null means there are no
	 * interceptors.
	 */
	private ServiceInterceptor[] interceptors = null;
	
	public void setInterceptors(ServiceInterceptor[] interceptors){
		this.interceptors = interceptors;
	}
	
	public ServiceDispatcher() {
		
	}
	
	@Override
	public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent event) throws Exception {
		
		logger.debug("service dispatch.");
		
		Object emsg = event.getMessage();
		// A raw ChannelBuffer means no decoder ran earlier in the pipeline; it is written back
		// unchanged and the channel is closed.
		if (!(emsg instanceof Message)) {
			if (emsg instanceof ChannelBuffer) {
				logger.error("no decoder.");
				ChannelFuture cf = event.getChannel().write(emsg);
				logger.debug("service finish.");
				cf.addListener(ChannelFutureListener.CLOSE);
				return;
			}
		}

		// Index of the last interceptor whose preService returned true; -1 means none, so
		// triggerAfterService then calls nothing.
		int interceptorIndex = -1;
		
		Message message = (Message)event.getMessage();
		Request req = new DefaultRequestImpl(message);
		DefaultResponseImpl res = new DefaultResponseImpl(message);
		
		Service service =null;
		try {
			// Service code "01" with transaction code "002" looks up bean "01002"; if the lookup
			// throws, the reply gets ERR_SERVICE_NOFOUND.
			service = serviceContext.getService(
					new StringBuilder().append(req.getServiceCode()).append(req.getTransactionCode()).toString());
			
			if (interceptors != null) {
				for (int i = 0; i < interceptors.length; i++) {
					ServiceInterceptor interceptor = interceptors[i];
					// A false return stops the chain without calling the service, and afterService
					// runs from this interceptor back to the first; if interceptor 2 refuses,
					// afterService runs on 2, 1, then 0.
					if (!interceptor.preService(req, res, service)) {
						triggerAfterService(interceptors, i, req, res, service, null);
						ChannelFuture cf = event.getChannel().write(res.getMessage());
						logger.debug("service finish.");
						cf.addListener(ChannelFutureListener.CLOSE);
						return;
					}
					interceptorIndex = i;
				}
			}
			
			// Nothing is written or closed here for an AsyncService and no afterService runs;
			// replying is left to AsyncResponseImple.done.
			if(service instanceof AsyncService){
				return;
			}else
				service.doService(req, res);
			
			triggerAfterService(interceptors, interceptorIndex, req, res, service, null);
		} catch (Exception e) {
			// Exceptions from the lookup, from preService or from doService all land here;
			// interceptorIndex limits afterService to interceptors whose preService had already
			// returned true.
			handlerServiceException(req, res, service, e);
			triggerAfterService(interceptors, interceptorIndex, req, res, service, e);
		}
		// The CLOSE listener closes the channel once the write completes, so each connection
		// carries one request and one reply.
		ChannelFuture cf = event.getChannel().write(res.getMessage());
		logger.debug("service finish.");
		cf.addListener(ChannelFutureListener.CLOSE);
	}
	
	public class AfterAsyncService{
		/**
		 * The index given at construction bounds which interceptors receive afterService, just as
		 * interceptorIndex does in messageReceived.
		 */
		private int interceptorIndex = -1;
		
		public AfterAsyncService(int interceptorIndex){
			this.interceptorIndex = interceptorIndex;
		}
		
		public void handlerServiceException(Request request, Response response, Service service, Exception e) throws Exception{
			ServiceDispatcher.this.handlerServiceException(request, response, service, e);
		}
		

		public void triggerAfterService(Request request, Response response, Service service, Exception ex){
			// Uses the dispatcher's interceptors array as it is at call time.
			ServiceDispatcher.this.triggerAfterService(interceptors, interceptorIndex, request, response, service, ex);
		}
		
		public void writeRes(Response res, SocketChannel channel){
			ServiceDispatcher.this.writeRes(res, channel);
		}
	}
	
	private void writeRes(Response res, SocketChannel channel){
		// Writes the message's toString as UTF-8, unlike AsyncResponseImple.done, which uses
		// service_disp.encode_message; the channel is closed even if the write fails.
		String s = ((DefaultResponseImpl)res).getMessage().toString();
		try {
			channel.write(ByteBuffer.wrap(s.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			channel.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		logger.debug("service finish.");
	}
	
	/**
	 * Only sets the return code; the caller writes the response.
	 */
	private void handlerServiceException(Request request, Response response, Service service, Exception e) throws Exception{
		logger.error("ServiceDispatcher.handlerServiceException.", e);

		// A ServiceException is checked first, even when service is null. Its code is used only if
		// the return code is still unset or "0".
		if(e instanceof ServiceException) {
			ServiceException ex = (ServiceException) e;
			
			// A return code such as "00001404" that is already set is kept; null or "0" is
			// replaced by the exception's ecode.
			if (response.getReturnCode() != null && !"0".equals(response.getReturnCode())) {
				if (logger.isDebugEnabled()) { 
					logger.debug(ex + ", ecode: " + ex.getEcode() + ". But returnCode has been set. returnCode: " + response.getReturnCode());
				}
				return;
			}
			
			response.setReturnCode(ex.getEcode());
		}else if(e instanceof NoSuchBeanDefinitionException || service == null){
			response.setReturnCode(ErrorCode.ERR_SERVICE_NOFOUND);
		}else {
			response.setReturnCode(ErrorCode.ERR_SERVICE_UNKNOWN);
		}
	}
	
	private void triggerAfterService(
			ServiceInterceptor[] interceptors, int interceptorIndex,
			Request request, Response response, Service service, Exception ex){
		if (interceptors != null) {
			// Runs from interceptorIndex down to 0, the reverse of preService order; each
			// afterService error is logged and swallowed so the remaining interceptors still run.
			for (int i = interceptorIndex; i >= 0; i--) {
				ServiceInterceptor interceptor = interceptors[i];
				try {
					interceptor.afterService(request, response, service, ex);
				} catch (Throwable ex2) {
					logger.error("HandlerInterceptor.afterCompletion threw exception",  ex2);
				}
			}
		}
	}
}
