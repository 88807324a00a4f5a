/*
 * Hooks around a service call: when preService returns false the service is skipped, and
 * afterService receives any exception that was raised.
 */
package cn.com.cydanex.rapid.server.core;

public interface ServiceInterceptor {
	boolean preService(Request request, Response response, Service service) throws Exception;
	void afterService(Request request, Response response, Service service, Exception ex) throws Exception;
}
