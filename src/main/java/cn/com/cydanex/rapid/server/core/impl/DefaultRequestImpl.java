/*
 * Exposes a decoded Message as a Request: head values are read as strings by key, data entries act
 * as parameters, and the maps and name lists are read-only views or copies, so callers cannot
 * change the wrapped message through them.
 */
package cn.com.cydanex.rapid.server.core.impl;

import cn.com.cydanex.rapid.server.core.Request;
import cn.com.cydanex.rapid.server.message.Message;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

public class DefaultRequestImpl implements Request {

	private Message message;

	public DefaultRequestImpl(Message message) {
		this.message = message;
	}

	public String getServiceCode() {
		return (String) message.getHead("ServiceCode");
	}

	public String getTransactionCode() {
		return (String) message.getHead("TransactionCode");
	}

	public String getContentType() {
		return (String) message.getHead("ContentType");
	}

	/**
	 * Parses the ContentLength head, so an absent or non-decimal value makes Integer.parseInt
	 * throw NumberFormatException.
	 */
	public int getContentLength() {
		return Integer.parseInt((String) message.getHead("ContentLength"));
	}

	public String getHead(String headName) {
		return (String) message.getHead(headName);
	}

	public Object getParameter(String name) {
		return message.getData(name);
	}

	public Map<String, Object> getParameterMap() {
		return Collections.unmodifiableMap(message.getData());
	}

	/**
	 * Copies the current key set into a Vector, so the enumeration is a snapshot that later data
	 * changes do not affect.
	 */
	public Enumeration<String> getParameterNames() {
		return new Vector<String>(message.getData().keySet()).elements();
	}

	public Enumeration<String> getHeadNames() {
		return new Vector<String>(message.getHead().keySet()).elements();
	}

	public Map<String, Object> getHeadMap() {
		return Collections.unmodifiableMap(message.getHead());
	}
}
