/*
 * Splits the incoming byte stream into frames, each a 32-byte head plus a body whose length the
 * head's first field states. Each frame becomes a Message: the configured head converter decodes
 * the head bytes and the body converter decodes the rest. Both converters must be set before the
 * first decode.
 */
package cn.com.cydanex.rapid.server.core.impl;

import cn.com.cydanex.rapid.server.core.DecoderException;
import cn.com.cydanex.rapid.server.message.Message;
import cn.com.cydanex.rapid.server.message.MessageConvert;
import cn.com.cydanex.rapid.server.message.impl.H32MessageHeadConvert;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

/**
 * 固网报文Decoder
 */
public class H32MessageDecoder extends FrameDecoder {
	private static final Log logger = LogFactory.getLog(H32MessageDecoder.class);

	/**
	 * Shared by every decoder instance because it is static; any stated body length above it
	 * rejects the frame.
	 */
	public static int maxLength = 16 * 1024;

	public void setMessageHeadConvert(MessageConvert messageHeadConvert) {
		this.messageHeadConvert = messageHeadConvert;
	}

	public void setMessageBodyConvert(MessageConvert messageBodyConvert) {
		this.messageBodyConvert = messageBodyConvert;
	}

	private MessageConvert messageHeadConvert;
	private MessageConvert messageBodyConvert;

	/**
	 * 报文消息解码
	 */
	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) throws Exception {
		// Returning null makes FrameDecoder keep the bytes and call again when more arrive.
		if (buffer.readableBytes() < H32MessageHeadConvert.HEAD_LEN) {
			return null;
		}
		// 读取报文长度
		buffer.markReaderIndex();
		String lenstr = buffer.readBytes(H32MessageHeadConvert.HEAD[0][1]).toString(H32MessageHeadConvert.CHARSET);
		logger.debug("decode message length string:" + lenstr);
		int length;
		try {
			length = Integer.parseInt(lenstr.trim());
		} catch (NumberFormatException e) {
			throw new DecoderException("Invalid message length: " + lenstr);
		}
		logger.debug("decode message length:" + length);
		if (length < 0) {
			throw new DecoderException("Invalid message length: " + length);
		}
		if (length > maxLength) {
			throw new DecoderException("Message too long. MaxLength: " + maxLength);
		}
		buffer.resetReaderIndex();
		// Example: a head starting with "00000120" needs 32 + 120 = 152 readable bytes; with
		// fewer, the reader index is back at the head start, so the next call parses the length
		// again.
		if (buffer.readableBytes() < (H32MessageHeadConvert.HEAD_LEN + length)) {
			buffer.resetReaderIndex();
			return null;
		}
		byte[] destbyte = new byte[H32MessageHeadConvert.HEAD_LEN + length];
		buffer.readBytes(destbyte);
		Message message = new Message();
		messageHeadConvert.decode(destbyte, 0, H32MessageHeadConvert.HEAD_LEN, message);
		messageBodyConvert.decode(destbyte, H32MessageHeadConvert.HEAD_LEN, destbyte.length, message);
		return message;
	}

}
