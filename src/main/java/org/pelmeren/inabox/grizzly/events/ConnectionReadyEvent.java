/*
 * Chain event that makes AcceptorProcessorCreatorFilter create the line processor for a
 * connection.
 */
package org.pelmeren.inabox.grizzly.events;

import org.glassfish.grizzly.filterchain.FilterChainEvent;

public class ConnectionReadyEvent implements FilterChainEvent
{
  public Object type()
  {
    return ConnectionReadyEvent.class;
  }
  
  @Override
  public String toString()
  {
    return "handshakeCompleted";
  }
}
