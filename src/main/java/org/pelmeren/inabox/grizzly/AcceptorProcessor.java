package org.pelmeren.inabox.grizzly;

public interface AcceptorProcessor
{
  public abstract LineProcessor connect(ResponseHandler handler);
}
