/*
 * Immutable holder of one message string, exposed through a single getter.
 */
package org.pelmeren.inabox.grizzly.filters;

public class SuppressLineBreaks
{
  private final String message;

  public SuppressLineBreaks(String message)
  {
    this.message = message;
  }

  public String getMessage()
  {
    return message;
  }
}
