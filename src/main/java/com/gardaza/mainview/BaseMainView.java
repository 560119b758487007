/*
 * Declares what a main-screen view must provide to its host: back-button handling, menu building
 * and command dispatch, preview reload and exit, current day as a Julian day, tag filter key,
 * model listing and printing.
 */
package com.gardaza.mainview;

import com.gardaza.data.model.BaseModel;

import java.util.ArrayList;

public interface BaseMainView {

	public boolean consumeBackButton();
	public void reloadPreviewModel();
	
    public void prepareMenu(ArrayList<CharSequence> menuItemTitles, ArrayList<Integer> menuItemIds);
    public boolean processMenuCommand(int id);

	void exitPreview();

	public boolean isDateView();
	public boolean isDateVisible();
	public int getCurrentDay();
	public void setCurrentDay(int julianDay);
	public String getTagFilterKey();

	public ArrayList<BaseModel> getAllModels();
	
	public boolean supportsPrinting();
	public void print();
}
