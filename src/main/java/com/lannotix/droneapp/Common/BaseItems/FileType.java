package com.lannotix.droneapp.Common.BaseItems;

/**
 * Kind of media shown in a gallery cell.
 */
public enum FileType {
	FILE_PHOTO,
	FILE_VIDEO
}
