/*
 * An unchecked exception that carries an error code, normally one of the c-prefixed constants,
 * plus optional arguments. Every constructor delegates to the four-argument one. That constructor
 * builds the message by joining the code and arguments, and it also keeps the code and the
 * arguments separately so handlers can read them through getCode and getArgs.
 */
package com.dorsalin.sb2.error;

public class BusinessLogicException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public static final String cCurrentDensityOutOfRange = "currentDensityOutOfRange";
	public static final String cNoAvailablePositions = "noAvailablePositions";
	public static final String cCannotSwitchMode = "cannotSwitchMode";
	public static final String cNoPathToPositionAtStep = "noPathToPositionAtStep";
	public static final String cIncorrectMode = "incorrectMode";
	public static final String cCannotCreateProgram = "cannotCreateProgram";
	public static final String cProgramCreationTimeout = "programCreationTimeout";
	public static final String cIncorrectContainerType = "incorrectContainerType";
	public static final String cContainerHasNoActiveProgram = "containerHasNoActiveProgram";
	public static final String cCannotDoInThisMode = "cannotDoInThisMode";
	public static final String cPositionLocked = "positionLocked";
	public static final String cPositionIsNotEmpty = "positionIsNotEmpty";
	public static final String cMotionConflict = "motionConflict";

	private final String code;
	/**
	 * Holds the array reference as passed, not a copy; it is null when a constructor without args
	 * was used.
	 */
	private final Object[] args;

	public BusinessLogicException(String code) {
		this(code, null, null);
	}

	public BusinessLogicException(String code, Throwable cause) {
		this(code, null, cause);
	}

	public BusinessLogicException(String code, Object[] args) {
		this(code, args, null);
	}

	public BusinessLogicException(String code, Object[] args, Throwable cause) {
		super(joinCodeAndArgs(code, args), cause);
		this.code = code;
		this.args = args;
	}

	/**
	 * Returns the bare code when args is null or empty. Otherwise it appends each argument's
	 * string form after a "; " separator, so the code positionLocked with args {3, 7} yields
	 * positionLocked; 3; 7.
	 */
	private static String joinCodeAndArgs(String code, Object[] args) {
		if (args == null || args.length == 0)
			return code;
		StringBuilder stringBuilder = new StringBuilder(code);
		for (Object arg : args) {
			if (stringBuilder.length() > 0) stringBuilder.append("; ");
			stringBuilder.append(arg);
		}
		return stringBuilder.toString();
	}

	public String getCode() {
		return code;
	}

	public Object[] getArgs() {
		return args;
	}
}
