package cn.com.cydanex.rapid.server.core;

import cn.com.cydanex.rapid.server.exception.RapidServerException;

public class DecoderException extends RapidServerException {

	private static final long serialVersionUID = 6107350264012876623L;

	public DecoderException(String msg) {
		super(msg);
		this.setEcode(ErrorCode.ERR_SERVICE_HANDLER_DECODE);
	}

	public DecoderException(Throwable cause) {
		super(cause);
		this.setEcode(ErrorCode.ERR_SERVICE_HANDLER_DECODE);
	}
}
