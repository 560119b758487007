package com.gardaza.homewidgets.widget.model;

/**
 * Base of the widget's models. mId, the titles, getModelIds and initAttachments come from the
 * app's BaseModel; a model that leaves getUniqueId out (ModelWeather) is known by its id.
 */
public class BaseModel extends com.gardaza.data.model.BaseModel {

	@Override
	public String getUniqueId() {
		return String.valueOf(mId);
	}
}
