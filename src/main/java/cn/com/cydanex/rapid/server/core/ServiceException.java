/*
 * Exception a service throws to choose its reply code. Each constructor presets
 * ERR_SERVICE_UNKNOWN, and the dispatcher copies the ecode into the return code unless a code
 * other than "0" is already set.
 */
package cn.com.cydanex.rapid.server.core;

import cn.com.cydanex.rapid.server.exception.RapidServerException;

public class ServiceException  extends RapidServerException{
	
	private static final long serialVersionUID = -2893454632844709323L;

	public ServiceException(String msg) {
		super(msg);
		this.setEcode(ErrorCode.ERR_SERVICE_UNKNOWN);
	}
	
	public ServiceException(Throwable cause) {
		super(cause);
		this.setEcode(ErrorCode.ERR_SERVICE_UNKNOWN);
	}

	public ServiceException(String msg, Throwable cause) {
		super(msg, cause);
		this.setEcode(ErrorCode.ERR_SERVICE_UNKNOWN);
	}
}
