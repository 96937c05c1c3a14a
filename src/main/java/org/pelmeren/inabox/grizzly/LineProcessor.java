package org.pelmeren.inabox.grizzly;

public interface LineProcessor
{
  public abstract void process(String msg);
}
