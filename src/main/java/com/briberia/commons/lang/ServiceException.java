package com.briberia.commons.lang;

/**
 * Thrown when a service, such as a remote JMX server or one of its MBeans, cannot be reached or used.
 */
public class ServiceException extends Exception {

  private static final long serialVersionUID = 1L;

  public ServiceException(String message) {
    super(message);
  }

  public ServiceException(Throwable cause) {
    super(cause);
  }
}
