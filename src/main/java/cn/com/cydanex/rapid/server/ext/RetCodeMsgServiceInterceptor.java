/*
 * After each service call, adds a text description of the response's return code, looked up in a
 * Spring MessageSource that the container injects through MessageSourceAware; preService always
 * returns true.
 */
package cn.com.cydanex.rapid.server.ext;

import cn.com.cydanex.rapid.server.core.Request;
import cn.com.cydanex.rapid.server.core.Response;
import cn.com.cydanex.rapid.server.core.Service;
import cn.com.cydanex.rapid.server.core.ServiceInterceptor;

import java.util.Locale;

import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;

public class RetCodeMsgServiceInterceptor implements ServiceInterceptor, MessageSourceAware {

	private String nodeName = "ReturnMsg";

	private Locale locale = Locale.SIMPLIFIED_CHINESE;

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	@Override
	public boolean preService(Request request, Response response, Service handler) throws Exception {
		return true;
	}

	@Override
	public void afterService(Request request, Response response, Service handler, Exception ex) throws Exception {
		// 返回值文字说明
		String retCode = response.getReturnCode();
		// The key is "retcode." plus the code, with the code itself as default, so an unknown code
		// such as "E999" is written back unchanged; a null code gives the key "retcode.null" and a
		// null default.
		String msg = messageSource.getMessage("retcode." + retCode, null, retCode, locale);
		response.setData(nodeName, msg);
	}

	private MessageSource messageSource;

	@Override
	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}

}
