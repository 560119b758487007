/*
 * Callback interface that receives a recurrence rule each time one is changed.
 */
package com.gardaza.controls.rrule;

import com.google.ical.values.RRule;

public interface OnRRuleChangeListener
{
  public void onRRuleChanged(RRule rule);
}
