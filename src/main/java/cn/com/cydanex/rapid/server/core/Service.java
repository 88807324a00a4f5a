/*
 * Single entry point of a service; the dispatcher calls doService with the request and a response
 * to fill.
 */
package cn.com.cydanex.rapid.server.core;

public interface Service {
	void doService(Request request, Response response);
}
