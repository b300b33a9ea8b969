package com.lannotix.droneapp.Common.BaseItems;

/**
 * Result of a camera operation: done, refused, or failed with an error.
 */
public enum Tristate {
	NORMAL,
	FALSE,
	ABNORMAL
}
