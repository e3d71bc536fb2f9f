/*
 * Called by RemoteDescriptor after each resetInfo, and on addListener once initialised.
 */
package com.briberia.commons.lang.descriptor;

public interface RemoteDescriptorListener
{
  public void descriptorUpdated(RemoteDescriptor descriptor);
}
