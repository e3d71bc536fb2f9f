/*
 * Immutable entry that RemoteDescriptor.resetInfo stores and getInfos hands back; all six fields
 * are final and set once by the constructor, with only getters exposed.
 */
package com.briberia.commons.lang.descriptor;

public class RemoteDescriptorInfo
{
  private final String ip;
  private final int number;
  private final String id;
  private final int hardId;
  private final int offset;
  private final int bufferSize;

  /**
   * Arguments run id, number, hardId, ip, offset, bufferSize, unlike the field order; both int
   * pairs can be swapped unnoticed.
   */
  public RemoteDescriptorInfo(String id, int number, int hardId, String ip, int offset, int bufferSize)
  {
    this.id = id;
    this.hardId = hardId;
    this.ip = ip;
    this.offset = offset;
    this.bufferSize = bufferSize;
    this.number = number;
  }

  public String getIp()
  {
    return ip;
  }

  public String getId()
  {
    return id;
  }

  public int getOffset()
  {
    return offset;
  }

  public int getHardId()
  {
    return hardId;
  }

  public int getBufferSize()
  {
    return bufferSize;
  }

  public int getNumber()
  {
    return number;
  }
}
