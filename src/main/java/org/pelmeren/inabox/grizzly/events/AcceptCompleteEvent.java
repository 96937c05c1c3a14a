/*
 * Chain event sent downstream right after a server connection is accepted; its type is its class.
 */
package org.pelmeren.inabox.grizzly.events;

import org.glassfish.grizzly.filterchain.FilterChainEvent;

public class AcceptCompleteEvent implements FilterChainEvent
{
  public Object type()
  {
    return AcceptCompleteEvent.class;
  }
  
  @Override
  public String toString()
  {
    return "acceptCompleted";
  }
}
