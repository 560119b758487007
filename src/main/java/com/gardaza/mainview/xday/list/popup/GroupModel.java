/*
 * Holds one parent BaseModel, an optional list of child models and an expanded flag for an
 * expandable list row. Values are set through the constructors or setters and read back as given,
 * and the flag starts false.
 */
package com.gardaza.mainview.xday.list.popup;

import com.gardaza.data.model.BaseModel;

import java.util.List;

/**
 * Model class for Expandable List Views
 */
public class GroupModel {
	private boolean isExpanded = false;
	private BaseModel item;
	/**
	 * Stays null unless given; the caller's list reference is stored as is, so the caller's later
	 * changes show here.
	 */
	private List<BaseModel> childrens;

	public GroupModel(BaseModel item) {
		this.item = item;
	}

	public GroupModel(BaseModel item, List<BaseModel> childrens) {
		this.item = item;
		this.childrens = childrens;
	}
	public GroupModel(List<BaseModel> childrens) {
		this.childrens = childrens;
	}

	public GroupModel() {
	}

	public List<BaseModel> getChildrens() {
		return childrens;
	}

	public void setChildrens(List<BaseModel> childrens) {
		this.childrens = childrens;
	}

	public BaseModel getItem() {
		return item;
	}

	public void setItem(BaseModel item) {
		this.item = item;
	}

	public boolean isExpanded() {
		return isExpanded;
	}

	public void setExpanded(boolean isExpanded) {
		this.isExpanded = isExpanded;
	}

}
