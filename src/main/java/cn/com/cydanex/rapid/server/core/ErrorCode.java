/*
 * String return codes the dispatcher writes into responses, such as ERR_SERVICE_NOFOUND when no
 * service matches and ERR_SERVICE_UNKNOWN for other failures.
 */
package cn.com.cydanex.rapid.server.core;

public abstract class ErrorCode {
	
	/**
	 * 0 未知错误
	 */
	public static final String ERR_UNKNOWN = "00999999";
	
	/**
	 * 0 HANDLER未知错误
	 */
	public static final String ERR_SERVICE_HANDLER_UNKNOWN = "00009999";
	
	/**
	 * 0 服务未知错误
	 */
	public static final String ERR_SERVICE_UNKNOWN = "00001999";
	
	/**
	 * 0 未找到服务
	 */
	public static final String ERR_SERVICE_NOFOUND = "00001404";
	
	/**
	 * 0 HANDLER 解码错误
	 */
	public static final String ERR_SERVICE_HANDLER_DECODE = "00000911";
	
	/**
	 * 0 HANDLER 编码错误
	 */
	public static final String ERR_SERVICE_HANDLER_ENCODE = "00000912";

}
