/*
 * Runtime exception for server errors that carries a string error code beside the message and
 * cause. The three constructors pass only message and cause to the base class, and the code is
 * read and changed through getEcode and setEcode.
 */
package cn.com.cydanex.rapid.server.exception;

import cn.com.cydanex.rapid.base.exception.BaseRuntimeException;
import cn.com.cydanex.rapid.server.core.ErrorCode;

public class RapidServerException extends BaseRuntimeException {
	private static final long serialVersionUID = -8835422891477554122L;

	public RapidServerException(String message) {
		super(message);
	}

	public RapidServerException(Throwable cause) {
		super(cause);
	}

	public RapidServerException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * No constructor sets this code, so ERR_UNKNOWN stays unless setEcode is called.
	 */
	protected String ecode = ErrorCode.ERR_UNKNOWN;

	public String getEcode() {
		return ecode;
	}

	public void setEcode(String ecode) {
		this.ecode = ecode;
	}

}
