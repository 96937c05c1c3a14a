/*
 * Given a connection's response handler, returns the line processor that receives its input.
 */
package org.pelmeren.inabox.grizzly;

public interface AcceptorProcessor
{
  LineProcessor connect(ResponseHandler handler);
}
