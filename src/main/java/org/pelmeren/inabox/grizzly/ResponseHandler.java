/*
 * Line processor that can also send unterminated text, copy a stream, start TLS and close.
 */
package org.pelmeren.inabox.grizzly;

import java.io.IOException;
import java.io.InputStream;

public interface ResponseHandler extends LineProcessor
{
  void processNoLineBreak(String msg);

  void processStream(InputStream stream) throws IOException;

  void enterTLSMode();

  void close();
}
