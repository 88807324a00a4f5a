/*
 * Returns the log lines gathered during one service call in the response. preService calls
 * LogGatherAppender.clear before the service runs, and afterService joins the lines from
 * getLogsAndClear into one string stored under nodeName.
 */
package cn.com.cydanex.rapid.server.ext;

import cn.com.cydanex.rapid.server.core.Request;
import cn.com.cydanex.rapid.server.core.Response;
import cn.com.cydanex.rapid.server.core.Service;
import cn.com.cydanex.rapid.server.core.ServiceInterceptor;

import java.util.List;

/**
 * 在解析请求报文之后，处理具体的交易之前，清除自动化测试的日志记录，获取可以获取的日志信息，并写入到响应报文中.
 * 
 */
public class DebugServiceInterceptor implements ServiceInterceptor {

	private String nodeName = "debug_for_autotest";

	@Override
	public boolean preService(Request request, Response response, Service handler) throws Exception {
		LogGatherAppender.clear();
		return true;
	}

	@Override
	public void afterService(Request request, Response response, Service handler, Exception ex) throws Exception {
		// The leading newline is always written, so the entry is set even when the list is null or
		// empty; the exception argument is not used.
		StringBuilder sb = new StringBuilder();
		sb.append('\n');
		List<String> list = LogGatherAppender.getLogsAndClear();
		if (list != null) {
			for (String s : list) {
				sb.append(s);
			}
		}
		response.setData(nodeName, sb.toString());
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

}
