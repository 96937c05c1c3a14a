/*
 * Unchecked wrapper around a cause, created only through the static wrap factory.
 */
package org.pelmeren.exceptions;

public class WrappedException extends RuntimeException
{
  private WrappedException(Throwable cause)
  {
    super(cause);
  }

  public static WrappedException wrap(Throwable cause)
  {
    return new WrappedException(cause);
  }
}
