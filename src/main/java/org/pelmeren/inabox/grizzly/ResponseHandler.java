package org.pelmeren.inabox.grizzly;

import java.io.IOException;
import java.io.InputStream;

public interface ResponseHandler extends LineProcessor
{
  public abstract void processNoLineBreak(String msg);

  public abstract void processStream(InputStream stream) throws IOException;

  public abstract void enterTLSMode();

  public abstract void close();
}
