/*
 * Line processor that can be given the handler through which it sends replies.
 */
package org.pelmeren.inabox.grizzly.filters;

import org.pelmeren.inabox.grizzly.LineProcessor;
import org.pelmeren.inabox.grizzly.ResponseHandler;

public interface ReplyLineProcessor extends LineProcessor
{

  void setSender(ResponseHandler replier);

}
