package it.jalvedex.check;

public final class PacketException
  extends JsonReadException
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
