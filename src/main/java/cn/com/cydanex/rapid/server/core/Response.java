/*
 * Reply a service fills in: a return code, a content type, keyed data entries and headers; the
 * dispatcher sets the return code when a service fails.
 */
package cn.com.cydanex.rapid.server.core;

import java.util.Map;

public interface Response {
	String getReturnCode();
	void setReturnCode(String returnCode);
	
    void setContentType(String contentType);
    String getContentType();

    void setData(String key, Object data);
    Object getData(String key);
    void removeData(String key);
    Map<String, Object> getDataMap();
    
    Map<String, Object> getHeadMap();
}
