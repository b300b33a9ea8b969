package com.quavenia.phone.pocketdrone.bean;

/**
 * One cell of the camera gallery grid: a file on the camera, its date (the header text), the
 * header's section id and whether the cell is selected.
 */
public class GridItem {
	private String time;
	private int section;
	private boolean itemSelected;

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

	public void setItemSelecled(boolean itemSelected) {
		this.itemSelected = itemSelected;
	}
}
