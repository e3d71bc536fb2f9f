package com.briberia.commons.lang.descriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to get hold of the shared memory communications set up.
 */
public class RemoteDescriptor
{
  /**
   * Eagerly created singleton, reached only through getInstance.
   */
  private static RemoteDescriptor instance = new RemoteDescriptor();

  private boolean initialised = false;
  private int bufferSize = 0;
  private List<RemoteDescriptorInfo> infos = new ArrayList<RemoteDescriptorInfo>(0);
  private List<RemoteDescriptorListener> listeners = new ArrayList<RemoteDescriptorListener>();

  private RemoteDescriptor()
  {
  }

  public static RemoteDescriptor getInstance()
  {
    return instance;
  }

  public void resetInfo(int bufferSize, List<RemoteDescriptorInfo> infos)
  {
    this.bufferSize = bufferSize;
    // The list is stored as given, not copied, and getInfos returns that same list.
    this.infos = infos;
    initialised = true;

    // Listeners are called on the thread calling resetInfo, while the listener lock is held.
    notifyListeners();
  }

  /**
   * Test whether the RemoteDescriptor has been initialised.
   * @return flag to indicate whether or not the remote descriptor has been initialised.
   */
  public boolean isInitialised()
  {
    return initialised;
  }

  public int getBufferSize()
  {
    return bufferSize;
  }

  public List<RemoteDescriptorInfo> getInfos()
  {
    return infos;
  }

  public void addListener(RemoteDescriptorListener listener)
  {
    synchronized(listeners)
    {
      // A duplicate registration is ignored and gets no callback.
      if (!listeners.contains(listener))
      {
        // the infos may have already been updated. So, just notify.
        if (isInitialised())
          listener.descriptorUpdated(this);

        listeners.add(listener);
      }
    }
  }

  public boolean removeListener(RemoteDescriptorListener listener)
  {
    boolean remove;

    synchronized(listeners)
    {
      remove = listeners.remove(listener);
    }

    return remove;
  }

  private void notifyListeners()
  {
    synchronized(listeners)
    {
      for (RemoteDescriptorListener listener : listeners)
      {
        listener.descriptorUpdated(this);
      }
    }
  }
}
