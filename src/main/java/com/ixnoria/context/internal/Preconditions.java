package com.ixnoria.context.internal;

/**
 * Static argument checks. The require methods throw IllegalArgumentException with the parameter
 * name in the message; the assert methods rely on Java assert, which checks only when assertions
 * are enabled. The private constructor throws, so the class is never instantiated.
 */
public class Preconditions {
	public static void requireNonNull(Object object, String paramName) throws IllegalArgumentException {
		if(object==null) {
			throw new IllegalArgumentException(String.format("%s cannot be null.", paramName));
		}
	}
	public static void assertNotNull(Object object, String paramName) {
		assert object!=null : String.format("%s must not be null.", paramName);
	}
	/**
	 * Whitespace-only text such as "   " counts as empty because it is trimmed first.
	 */
	public static void requireNonEmpty(String string, String paramName) {
		if(string==null) {
			throw new IllegalArgumentException(String.format("%s cannot be null.", paramName));
		} else if(string.trim().isEmpty()) {
			throw new IllegalArgumentException(String.format("%s cannot be empty.", paramName));
		}
	}
	/**
	 * Zero is rejected here but accepted by requireNonNegative.
	 */
	public static void requirePositive(long number, String paramName) {
		if(number<=0) {
			throw new IllegalArgumentException(String.format("%s cannot be <= 0.", paramName));
		}
	}
	public static void requireNonNegative(long number, String paramName) {
		if(number<0) {
			throw new IllegalArgumentException(String.format("%s cannot be < 0.", paramName));
		}
	}
	public static void assertNonNegative(long number, String paramName) {
		assert number>=0 : String.format("%s must not be < 0.", paramName);
	}
	private Preconditions() {
		throw new IllegalStateException("Cannot instantiate this class.");
	}
}
