/*
 * Serializes an outgoing Message into one buffer holding the head bytes followed by the body
 * bytes, using the head and body converters set through the two setters.
 */
package cn.com.cydanex.rapid.server.core.impl;

import cn.com.cydanex.rapid.server.core.EncoderException;
import cn.com.cydanex.rapid.server.message.Message;
import cn.com.cydanex.rapid.server.message.MessageConvert;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

/**
 * 固网报文Encoder
 */
public class H32MessageEncoder extends OneToOneEncoder {
	private static final Log logger = LogFactory.getLog(H32MessageEncoder.class);


	/**
	 * 通信报文打包
	 */
	protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
		logger.debug("enocde object: " + msg);
		if (!(msg instanceof Message)) {
			throw new EncoderException("Not supported type for encode.");
		}
		Message message = (Message) msg;

		ChannelBuffer buffer = ChannelBuffers.dynamicBuffer();

		// The body is encoded first because its byte count must be stored as ContentLength before
		// the head is built; encoding the head first would use an outdated or absent length.
		byte[] bmessage = messageBodyConvert.encode(message);
		
		// This writes into the caller's message, so the passed object keeps the new ContentLength
		// after encoding.
		message.setHead("ContentLength", String.valueOf(bmessage.length));
		
		byte[] hmessage = messageHeadConvert.encode(message);

		buffer.writeBytes(hmessage);

		buffer.writeBytes(bmessage);
		return buffer;
	}

	public void setMessageHeadConvert(MessageConvert messageHeadConvert) {
		this.messageHeadConvert = messageHeadConvert;
	}

	public void setMessageBodyConvert(MessageConvert messageBodyConvert) {
		this.messageBodyConvert = messageBodyConvert;
	}

	private MessageConvert messageHeadConvert;

	private MessageConvert messageBodyConvert;

}
