package cn.com.cydanex.rapid.example;

import cn.com.cydanex.rapid.server.core.Request;
import cn.com.cydanex.rapid.server.core.Response;
import cn.com.cydanex.rapid.server.core.Service;
import cn.com.cydanex.rapid.server.core.ServiceException;

/**
 * Example sync service AB0013 for the Netty listener: greets the request's name.
 */
public class HelloService implements Service {

	@Override
	public void doService(Request request, Response response) {
		response.setReturnCode("0");
		Object name = request.getParameter("name");
		if (name == null) {
			// Its code (ErrorCode.ERR_SERVICE_UNKNOWN) replaces the "0" above.
			throw new ServiceException("no name");
		}
		response.setData("greeting", "Hello, " + name);
		response.setReturnCode("00000000");
	}
}
