/*
 * Unchecked exception built from a message alone, without any cause.
 */
package org.pelmeren.exceptions;

public class CantHappenException extends RuntimeException
{
  public CantHappenException(String msg)
  {
    super(msg);
  }
}
