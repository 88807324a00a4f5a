package cn.com.cydanex.rapid.example;

import cn.com.cydanex.rapid.server.core.AsyncService;
import cn.com.cydanex.rapid.server.core.Request;
import cn.com.cydanex.rapid.server.core.Response;

import java.util.Map;

/**
 * Example service AB0012 for the native listener: answers with the request's data.
 */
public class EchoService extends AsyncService {

	@Override
	public void doService(Request request, Response response) {
		for (Map.Entry<String, Object> e : request.getParameterMap().entrySet()) {
			response.setData(e.getKey(), e.getValue());
		}
		response.setReturnCode("00000000");
		try {
			((AsyncResponseImple) response).done(request, null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
