package com.lannotix.droneapp.DroneCamera;

import com.lannotix.droneapp.SdkApi.CameraProperties;

import java.util.List;

/**
 * A camera setting with a list of string values (video size "1920x1080 30fps", image size
 * "16M 4608x3456"). The list is read from the camera when first needed.
 */
public class PropertyTypeString {
	private final int propertyId;
	private List<String> valueList;

	public PropertyTypeString(int propertyId) {
		this.propertyId = propertyId;
	}

	public List<String> getValueList() {
		if (valueList == null || valueList.isEmpty()) {
			valueList = CameraProperties.getInstance().getSupportedStringPropertyValues(propertyId);
		}
		return valueList;
	}

	public String[] getValueArrayString() {
		return getValueList().toArray(new String[0]);
	}

	public String getCurrentUiStringInSetting() {
		return CameraProperties.getInstance().getCurrentStringPropertyValue(propertyId);
	}

	public boolean setValue(String value) {
		return CameraProperties.getInstance().setStringPropertyValue(propertyId, value);
	}

	public boolean setValueByPosition(int position) {
		return position >= 0 && position < getValueList().size() && setValue(getValueList().get(position));
	}
}
