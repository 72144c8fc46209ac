/*
 * Holds one analytics record: a type, a start time and string parameters keyed by name. Each of
 * them can be set and read after construction.
 */
package com.garlalix.analytics.dto;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AnalyticsInfo
{
  private String              type;

  private Date                startTime;

  /**
   * getParams hands out this map itself, so changes a caller makes to it show here. setParam on an
   * existing key replaces its value.
   */
  private Map<String, String> params = new HashMap<String, String> ();

  public AnalyticsInfo ()
  {
  }

  public String getType ()
  {
    return type;
  }

  public void setType (String type)
  {
    this.type = type;
  }

  public Date getStartTime ()
  {
    return startTime;
  }

  public void setStartTime (Date startTime)
  {
    this.startTime = startTime;
  }

  public String getParam (String key)
  {
    return params.get (key);
  }

  public void setParam (String key, String value)
  {
    params.put (key, value);
  }

  public Map<String, String> getParams ()
  {
    return params;
  }
}
