package cn.com.cydanex.rapid.server.core;

import cn.com.cydanex.rapid.server.exception.RapidServerException;

public class EncoderException extends RapidServerException {

	private static final long serialVersionUID = -3630841522904457311L;

	public EncoderException(String msg) {
		super(msg);
		this.setEcode(ErrorCode.ERR_SERVICE_HANDLER_ENCODE);
	}
}
