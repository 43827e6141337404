/*
 * Unchecked packet error built on Gson's JsonParseException; the constructors only pass the
 * message and cause on to it.
 */
package it.jalvedex.check;

import com.google.gson.JsonParseException;

public final class PacketException
  extends JsonParseException
{
  private static final long serialVersionUID = 1L;
  
  public PacketException(String s)
  {
    super(s);
  }
  
  public PacketException(String s, Throwable t)
  {
    super(s, t);
  }
  
  public PacketException(Throwable t)
  {
    super(t);
  }
}
