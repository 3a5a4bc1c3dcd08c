/*
 * Unchecked exception carrying a failure message, which AolaiController's exception handler turns
 * into utils.failed(message).
 */
package cn.ps1.aolai.utils;

/**
 * 业务失败异常，由控制器统一转成 utils.failed(message)
 */
public class FailedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FailedException() {
		super();
	}

	public FailedException(String info) {
		super(info);
	}

}
