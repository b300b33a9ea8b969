package com.evsalor.pancam.core.jni.extractor;

/**
 * Stand-in for the panorama SDK's reply parser. A native reply is a value ("true", "false", a
 * number) or the simple name of an SDK exception, optionally followed by ":" and a message; the
 * latter is thrown as that exception.
 */
public class NativeValueExtractor {
	public static boolean extractNativeBoolValue(String reply) throws Exception {
		return Boolean.parseBoolean(check(reply));
	}

	public static int extractNativeIntValue(String reply) throws Exception {
		return Integer.parseInt(check(reply));
	}

	private static String check(String reply) throws Exception {
		if (reply == null) {
			throw new IllegalArgumentException("no reply");
		}
		String name = reply.split(":", 2)[0];
		if (name.startsWith("Ich") && name.endsWith("Exception")) {
			String pkg = name.startsWith("IchGL") ? "com.evsalor.pancam.customer.exception." : "com.evsalor.reliant.customer.exception.";
			throw (Exception) Class.forName(pkg + name).getConstructor(String.class).newInstance(reply);
		}
		return reply.trim();
	}
}
