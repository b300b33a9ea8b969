package com.quavenia.phone.pocketdrone.bean;

import java.io.File;

/**
 * One cell of the local gallery grid: a file on the phone, its date (the header text), the
 * header's section id and whether the cell is selected.
 */
public class LocalGridItem {
	private String time;
	private File file;
	private int section;
	private boolean itemSelected;

	public LocalGridItem(String time, File file) {
		this.time = time;
		this.file = file;
	}

	public String getTime() {
		return time;
	}

	public File getFile() {
		return file;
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
