/*
 * Records when a session began and reports the milliseconds elapsed since then.
 */
package com.garlalix.analytics.dto;

import java.util.Date;

public class SessionInfo
{
  public Date        startTime;

  public SessionInfo ()
  {
    startTime = new Date ();
  }

  public long getSessionTime ()
  {
    return System.currentTimeMillis () - startTime.getTime ();
  }
}
