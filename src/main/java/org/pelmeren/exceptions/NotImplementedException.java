/*
 * Unchecked exception whose message is always the fixed text "not implemented".
 */
package org.pelmeren.exceptions;

public class NotImplementedException extends RuntimeException
{
  public NotImplementedException()
  {
    super("not implemented");
  }
}
