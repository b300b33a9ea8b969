package com.quavenia.phone.pocketdrone.bean;

import com.evsalor.reliant.customer.type.ICatchFile;

/**
 * One cell of the camera gallery grid: a file on the camera, its date (the header text), the
 * header's section id and whether the cell is selected.
 */
public class GridItem {
	private String time;
	private ICatchFile file;
	private int section;
	private boolean itemSelected;

	/** path is the file's path on the camera, as file also holds it. */
	public GridItem(String path, String time, ICatchFile file) {
		this.time = time;
		this.file = file;
	}

	public ICatchFile getFile() {
		return file;
	}

	public String getTime() {
		return time;
	}

	public int getSection() {
		return section;
	}

	public void setSection(int section) {
		this.section = section;
	}

	public boolean getItemSelected() {
		return itemSelected;
	}

	public void setItemSelected(boolean itemSelected) {
		this.itemSelected = itemSelected;
	}
}
