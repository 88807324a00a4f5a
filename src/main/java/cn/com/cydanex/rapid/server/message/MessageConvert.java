/*
 * Contract for turning a byte range into Message fields and back.
 */
package cn.com.cydanex.rapid.server.message;

public interface MessageConvert {
	void decode(byte[] message, int srcPost, int destPost, Message resultMsg);

	byte[] encode(Message message);

}
