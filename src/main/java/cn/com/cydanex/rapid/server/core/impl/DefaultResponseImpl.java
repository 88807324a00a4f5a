/*
 * Builds the reply Message for one request. The constructor seeds its head with the request's
 * content type, service code and transaction code. Setters then add a return code and data
 * entries.
 */
package cn.com.cydanex.rapid.server.core.impl;

import cn.com.cydanex.rapid.server.core.Response;
import cn.com.cydanex.rapid.server.message.Message;

import java.util.Collections;
import java.util.Map;

public class DefaultResponseImpl implements Response {
	private Message message = new Message();

	/**
	 * ReturnCode is not copied, so getReturnCode returns null until setReturnCode is called.
	 */
	public DefaultResponseImpl(Message clientMessage) {
		message.setHead("ContentType", clientMessage.getHead("ContentType"));
		message.setHead("ServiceCode", clientMessage.getHead("ServiceCode"));
		message.setHead("TransactionCode", clientMessage.getHead("TransactionCode"));
	}

	@Override
	public String getReturnCode() {
		return (String) message.getHead("ReturnCode");
	}

	@Override
	public void setContentType(String contentType) {
		message.setHead("ContentType", contentType);
	}

	@Override
	public String getContentType() {
		return (String) message.getHead("ContentType");
	}

	@Override
	public void setData(String name, Object value) {
		message.setData(name, value);
	}

	@Override
	public void setReturnCode(String returnCode) {
		message.setHead("ReturnCode", returnCode);
	}

	@Override
	public Object getData(String name) {
		return message.getData(name);
	}

	@Override
	public void removeData(String name) {
		message.removeData(name);
	}

	/**
	 * Returns the internal message itself, so later setter calls still change what the caller
	 * holds.
	 */
	public Message getMessage() {
		return message;
	}

	@Override
	public Map<String, Object> getDataMap() {
		return Collections.unmodifiableMap(message.getData());
	}

	@Override
	public Map<String, Object> getHeadMap() {
		return Collections.unmodifiableMap(message.getHead());
	}

}
