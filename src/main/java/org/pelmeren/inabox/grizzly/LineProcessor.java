/*
 * Single-method callback that receives one message string at a time.
 */
package org.pelmeren.inabox.grizzly;

public interface LineProcessor
{
  void process(String msg);
}
