/*
 * Describes a comparable, serializable tree node that creates children and renders itself as a
 * URI.
 */
package com.briberia.commons.util;

import java.io.Serializable;
import java.net.URI;

public interface URINode extends Comparable, Serializable
{
  URINode getParent();

  URINode createChild(String string);

  String getURIString();

  String toString();

  URI toURI();
}
