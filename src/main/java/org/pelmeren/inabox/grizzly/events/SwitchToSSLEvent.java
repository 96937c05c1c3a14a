/*
 * Chain event that GrizzlyResponseHandler.moveToTLS sends through a connection's write chain.
 */
package org.pelmeren.inabox.grizzly.events;

import org.glassfish.grizzly.filterchain.FilterChainEvent;

public class SwitchToSSLEvent implements FilterChainEvent
{
  
  public Object type()
  {
    return SwitchToSSLEvent.class;
  }

}
