/*
 * Read-only view of an incoming message; the dispatcher concatenates the service code and
 * transaction code to find the service bean.
 */
package cn.com.cydanex.rapid.server.core;

import java.util.Enumeration;
import java.util.Map;

public interface Request {
	String getServiceCode();
	String getTransactionCode();
	
	String getContentType();
    int getContentLength();
    
    String getHead(String key);
	Enumeration<String> getHeadNames();
	Map<String, Object> getHeadMap();
	
    Object getParameter(String name);
    Map<String, Object> getParameterMap();
    Enumeration<String> getParameterNames();
}
