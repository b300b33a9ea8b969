/*
 * Maps each property call onto a text command over the shared session and parses the integer forms
 * from the text answers.
 */
package com.evsalor.control.customer;

import com.evsalor.reliant.customer.exception.IchTransportException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stand-in for the camera SDK's property client: int and string properties by code (ICatchCamProperty). */
public class ICatchCameraProperty {
	private final ICatchCameraSession session;

	ICatchCameraProperty(ICatchCameraSession session) {
		this.session = session;
	}

	public List<Integer> getSupportedProperties() throws IchTransportException {
		List<Integer> codes = new ArrayList<>();
		for (String s : session.call("PROPS").split(",")) {
			codes.add(Integer.parseInt(s.trim()));
		}
		return codes;
	}

	public int getCurrentPropertyValue(int code) throws IchTransportException {
		return Integer.parseInt(getCurrentStringPropertyValue(code));
	}

	public boolean setPropertyValue(int code, int value) throws IchTransportException {
		return setStringPropertyValue(code, String.valueOf(value));
	}

	public List<Integer> getSupportedPropertyValues(int code) throws IchTransportException {
		List<Integer> values = new ArrayList<>();
		for (String s : getSupportedStringPropertyValues(code)) {
			values.add(Integer.parseInt(s));
		}
		return values;
	}

	public String getCurrentStringPropertyValue(int code) throws IchTransportException {
		return session.call("PGET " + code);
	}

	public boolean setStringPropertyValue(int code, String value) throws IchTransportException {
		session.call("PSET " + code + " " + value);
		return true;
	}

	/** The values the camera accepts, one a line; empty when any value goes. */
	public List<String> getSupportedStringPropertyValues(int code) throws IchTransportException {
		String text = new String(session.callData("PSUP " + code), StandardCharsets.UTF_8);
		return text.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(text.split("\n")));
	}
}
