/*
 * Decodes incoming frames into Message objects, finds the matching Service and hands the request
 * off, and encodes replies as head plus body bytes. The static mc array holds the converters: slot
 * 0 handles the fixed-length head and slot 1 the body, and setMessageConverts replaces them by
 * index. serviceContext is static and shared by all instances, so setServiceContext must run
 * before any on_request.
 */
package cn.com.cydanex.rapid.znet;

import cn.com.cydanex.rapid.server.core.AsyncService;
import cn.com.cydanex.rapid.server.core.Request;
import cn.com.cydanex.rapid.server.core.Response;
import cn.com.cydanex.rapid.server.core.Service;
import cn.com.cydanex.rapid.server.core.ServiceInterceptor;
import cn.com.cydanex.rapid.server.core.impl.DefaultRequestImpl;
import cn.com.cydanex.rapid.server.core.impl.DefaultResponseImpl;
import cn.com.cydanex.rapid.server.message.Message;
import cn.com.cydanex.rapid.server.message.MessageConvert;
import cn.com.cydanex.rapid.server.message.impl.H32MessageHeadConvert;
import cn.com.cydanex.rapid.server.message.impl.VTDXMLMessageBodyConver;

import java.nio.ByteBuffer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class service_disp {
	// slot 0: head converter, slot 1: body converter, remaining slots free for replacement
	static MessageConvert[] mc = { new H32MessageHeadConvert(),
			new VTDXMLMessageBodyConver(), null, null, null };

	private final static Log log = LogFactory.getLog(service_disp.class);
	private final static boolean is_info_enable = log.isInfoEnabled();

	private static ServiceContext serviceContext;

	public void setServiceContext(final ServiceContext ctx) {
		serviceContext = ctx;
		log.info("setServiceContext");
	}

	public void setMessageConverts(MessageConvert[] cs) {
		if (cs != null && cs.length > 0) {
			for (int i = 0, len = cs.length; i < len; i++) {
				MessageConvert m = cs[i];
				// Null entries and entries beyond the array's five slots are skipped, and the
				// existing converter stays in place.
				if (mc.length > i && m != null) {
					mc[i] = m;
				}
			}
		}
	}

	public void setInterceptors(final ServiceInterceptor[] is) {
	}

	public static ByteBuffer encode_message(Message msg) {
		// The buffer has a fixed size, so a head plus body larger than 8192 bytes makes put throw
		// BufferOverflowException.
		ByteBuffer bb = ByteBuffer.allocate(8192);
		byte[] body = mc[1].encode(msg);
		// The body is encoded first because the head carries ContentLength, which must equal the
		// body's byte count.
		msg.setHead("ContentLength", Integer.toString(body.length));
		// The frame is the head, then the body.
		bb.put(mc[0].encode(msg));
		bb.put(body);
		// flip sets the limit to the bytes written and the position to 0, so the caller can read
		// the frame from the start.
		bb.flip();
		return bb;
	}

	public static byte[] encode_message_head(Message msg) {
		return mc[0].encode(msg);
	}

	public static byte[] encode_message_body(Message msg) {
		return mc[1].encode(msg);
	}

	public static int on_request(tms_net_main.socket sock, byte[] msg, int len) {
		try {
			Message message = new Message();
			if (is_info_enable) {
				log.info(new String(msg, 0, len));
			}
			// The frame must start with a head of HEAD_LEN bytes; the body converter is given
			// HEAD_LEN as its starting offset.
			mc[0].decode(msg, 0, H32MessageHeadConvert.HEAD_LEN, message);
			mc[1].decode(msg, H32MessageHeadConvert.HEAD_LEN, len, message);
			Request req = new DefaultRequestImpl(message);
			Response res = new DefaultResponseImpl(message);
			// The key is the service code followed directly by the transaction code. For example,
			// service 12 and transaction 34 give "1234", which must match a bean's first alias in
			// ServiceContext.
			Service serv = serviceContext.getService(String.valueOf(req.getServiceCode())
					+ req.getTransactionCode());
			// If the service is not an AsyncService, or is missing, this line or the next throws.
			// The catch then closes the socket and returns -1.
			AsyncService asyncService = (AsyncService) serv;
			asyncService.doService(req, res, sock, null);
			// 0 means the request was handed off; any reply goes out later through sock.
			return 0;
		} catch (Exception e) {
			sock.close_socket();
			StringBuffer sb = new StringBuffer(len + 64);
			sb.append("message_len=").append(len).append("\n")
					.append("message_txt=").append(new String(msg, 0, len))
					.append("\n");
			log.error(sb.toString(), e);
		}

		return -1;
	}
}
