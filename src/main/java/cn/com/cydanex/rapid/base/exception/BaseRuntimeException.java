package cn.com.cydanex.rapid.base.exception;

public class BaseRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 4512734905368921107L;

	public BaseRuntimeException(String message) {
		super(message);
	}

	public BaseRuntimeException(Throwable cause) {
		super(cause);
	}

	public BaseRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

}
