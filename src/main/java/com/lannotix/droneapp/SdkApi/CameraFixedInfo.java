/*
 * Reads the firmware version and product name as string properties through CameraProperties, which
 * catches failures and returns null, so neither getter throws.
 */
package com.lannotix.droneapp.SdkApi;

import com.evsalor.control.customer.type.ICatchCamProperty;

/** The current camera's fixed information; null when it can't be read. */
public class CameraFixedInfo {
	private static CameraFixedInfo instance;

	public static synchronized CameraFixedInfo getInstance() {
		if (instance == null) {
			instance = new CameraFixedInfo();
		}
		return instance;
	}

	/** Firmware version. */
	public String getCameraVersion() {
		return CameraProperties.getInstance().getCurrentStringPropertyValue(ICatchCamProperty.ICH_CAM_CAP_FW_VERSION);
	}

	public String getCameraName() {
		return CameraProperties.getInstance().getCurrentStringPropertyValue(ICatchCamProperty.ICH_CAM_CAP_PRODUCT_NAME);
	}
}
