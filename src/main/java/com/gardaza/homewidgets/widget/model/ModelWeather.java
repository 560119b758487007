/*
 * Marker type with no members; comparators place it last.
 */
package com.gardaza.homewidgets.widget.model;

public class ModelWeather extends BaseModel
{
}
