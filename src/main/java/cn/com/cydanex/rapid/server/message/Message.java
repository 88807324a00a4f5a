package cn.com.cydanex.rapid.server.message;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A decoded frame: the head fields and the body's data, each by name, in the order they were set.
 */
public class Message {

	private final Map<String, Object> head = new LinkedHashMap<String, Object>();

	private final Map<String, Object> data = new LinkedHashMap<String, Object>();

	public void setHead(String name, Object value) {
		head.put(name, value);
	}

	public Object getHead(String name) {
		return head.get(name);
	}

	public Map<String, Object> getHead() {
		return head;
	}

	public void setData(String name, Object value) {
		data.put(name, value);
	}

	public Object getData(String name) {
		return data.get(name);
	}

	public Map<String, Object> getData() {
		return data;
	}

	public void removeData(String name) {
		data.remove(name);
	}

	@Override
	public String toString() {
		return "Message [head=" + head + ", data=" + data + "]";
	}
}
