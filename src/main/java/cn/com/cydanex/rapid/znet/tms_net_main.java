/*
 * Connects the native network layer to service dispatch. Each incoming message gets a socket
 * wrapper around its handle and is passed to service_disp.on_request. Through the wrapper, a
 * service can send one reply or close the connection. After either action, the handle is set to
 * -1, so later close_socket calls do nothing.
 */
package cn.com.cydanex.rapid.znet;

import cn.com.cydanex.rapid.server.message.Message;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class tms_net_main extends znet_main {
	public final class socket {
		int m_socket_handle;

		socket(int sock) {
			m_socket_handle = sock;

		}

		public void close_socket() {
			if (m_socket_handle != -1) {
				tms_net_main.this.close(m_socket_handle);
				m_socket_handle = -1;
			}
		}

		public void send_result(Message msg) {
			try {
				byte[] body = service_disp.encode_message_body(msg);
				msg.setHead("ContentLength", body.length + "");
				byte[] head = service_disp.encode_message_head(msg);
				// The head is encoded after the body so that it carries the correct ContentLength.
				send(m_socket_handle, head, body);
				m_socket_handle = -1;
			} catch (Exception e) {
				close_socket();
				log.error(e.getMessage(), e);
			}
		}
	}

	private final static Log log = LogFactory.getLog(tms_net_main.class);

	@Override
	public int on_message(int sock, byte[] msg, int len) {
		socket s = new socket(sock);
		try {
			return service_disp.on_request(s, msg, len);
		} catch (Exception e) {
			s.close_socket();
			log.error(e.getMessage(), e);
		}

		return -1;
	}

	public tms_net_main(int port, int threadCnt, int leak_check_period_second) {
		super(port, threadCnt);
	}

	@SuppressWarnings("unused")
	private tms_net_main() {

	}

}
