/*
 * Netty channel handler that labels log output per connection and times each connection. On bind
 * it pushes a label made of the channel id and remote address onto the log4j NDC, and on connect
 * it stores the current time in a ChannelLocal. On close it logs the elapsed milliseconds, drops
 * the stored time and clears the NDC. Each event is passed on to the next handler.
 */
package cn.com.cydanex.rapid.server.core;

import java.net.InetSocketAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.NDC;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelLocal;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.SimpleChannelHandler;

public class ConnectControl extends SimpleChannelHandler {
	
	private final static Log logger = LogFactory
			.getLog(ConnectControl.class);

	/**
	 * Per-channel start time. channelClosed expects channelConnected to have run for the same
	 * channel first.
	 */
	private final static ChannelLocal<Long> time = new ChannelLocal<Long>();
	
	@Override
	public void channelBound(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {
		// Clears any NDC left on this thread by an earlier channel before pushing the new label.
		NDC.remove();
		NDC.push(channelId(e.getChannel()));
		super.channelBound(ctx, e);
	}
	
	@Override
	public void channelClosed(
			final ChannelHandlerContext ctx, final ChannelStateEvent e)
			throws Exception {
		long l = time.get(e.getChannel());
		// A channel connected at time 1000 and closed at 1250 logs "cost:250".
		ConnectControl.logger.debug("cost:" + (System.currentTimeMillis() - l));
		time.remove(e.getChannel());
		ConnectControl.logger.debug("channel closed.");
		super.channelClosed(ctx, e);
		// The NDC is cleared only after the next handlers run, so their log lines still carry the
		// label.
		NDC.remove();
	}

	@Override
	public void channelConnected(
			final ChannelHandlerContext ctx, final ChannelStateEvent e)
			throws Exception {
		time.set(e.getChannel(), System.currentTimeMillis());
		ConnectControl.logger.debug("channel Connected.");
		super.channelConnected(ctx, e);
	}
	
	private String channelId(Channel cl){
		// The switch left-pads the hex id to eight digits, so id 255 gives "0x000000ff". Ids that
		// already have eight hex digits, including negative ids, are appended as they are.
		StringBuilder sb = new StringBuilder(" (channel:0x");
		String id = Integer.toHexString(cl.getId());
		
		switch (id.length()) {
		case 0:
			sb.append("00000000");
			break;
		case 1:
			sb.append("0000000");
			break;
		case 2:
			sb.append("000000");
			break;
		case 3:
			sb.append("00000");
			break;
		case 4:
			sb.append("0000");
			break;
		case 5:
			sb.append("000");
			break;
		case 6:
			sb.append("00");
			break;
		case 7:
			sb.append("0");
			break;
		default:
			break;
		}
		
		sb.append(id);
		
		// The label ends with the remote host's textual address and port; the cast requires an
		// InetSocketAddress.
		InetSocketAddress sa = (InetSocketAddress)cl.getRemoteAddress();
		sb.append(", ").append(sa.getAddress().getHostAddress())
			.append(":").append(sa.getPort());
		sb.append(") ");
		
		return sb.toString();
	}
}
