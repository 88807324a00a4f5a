/*
 * Gives ServiceInterceptor no-op defaults so that a subclass overrides only the hook it needs:
 * preService returns true and afterService does nothing.
 */
package cn.com.cydanex.rapid.server.core.impl;

import cn.com.cydanex.rapid.server.core.Request;
import cn.com.cydanex.rapid.server.core.Response;
import cn.com.cydanex.rapid.server.core.Service;
import cn.com.cydanex.rapid.server.core.ServiceInterceptor;

public abstract class ServiceInterceptorAdapter implements ServiceInterceptor {
	@Override
	public boolean preService(Request request, Response response, Service handler) throws Exception {
		return true;
	}

	@Override
	public void afterService(Request request, Response response, Service handler, Exception ex) throws Exception {

	}

}
