package com.evsalor.reliant.customer.type;

/** Stand-in for the camera SDK's event listener; called on the SDK's event thread. */
public interface ICatchIListener {
	void callback(ICatchEvent event);
}
