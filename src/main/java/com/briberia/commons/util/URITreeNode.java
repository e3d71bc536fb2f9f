package com.briberia.commons.util;

import com.briberia.commons.net.URIEncoder;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used to build complex nested trees with a tight memory footprint.  Each node in the
 * tree will be a portion of a full URI and will be used to build a URI.  This tree is designed to
 * have many URI's in it.  Any node in this tree will have tight access to its parent and its
 * children.
 */
public class URITreeNode
  implements URINode
{

  private static final long serialVersionUID = -6689905535795883839L;
  //
  //                               C L A S S   C O N S T A N T S
  //
  private static final char POUND = '#';
  private static final char SLASH = '/';

  //                               C L A S S   F I E L D S
  //
  //
  private static Log logger = LogFactory.getLog(URITreeNode.class);
  // tune the inital capacity and memory consuming.
  private static Map<String, String> SHARED_STRINGS = new Hashtable<String, String>(1000);

  //                               I N S T A N C E   F I E L D S
  //
  private String value;

  /**
   * This is null only for the shared root.
   */
  private URITreeNode parent;

  /**
   * This map is created on the first add, so null means the node has no children. It is keyed by
   * segment text.
   */
  protected Map<String, URITreeNode> children;


  //                                     S T A T I C S
  private static URITreeNode root = new URITreeNode("");
  /**
   * This holds the node found by readObject until readResolve swaps it in. It is transient, so it
   * is never written.
   */
  private transient URITreeNode tmpNode;


  //                              C O N S T R U C T O R S

  /**
   * Creates a URITreeNode with no parent and no value.  This is used only internally anyway and
   * should not be called by anyone.
   */
  private URITreeNode()
  {
  }

  /**
   * Creates a URITreeNode with the specified value.
   *
   * @param value the path fragment for the node
   */
  private URITreeNode(String value)
  {
    // A null value is stored as "", so building the URI string never meets a null.
    this.value = (value == null) ? "" : value;
  }

  //                                   M E T H O D S
  //
  //                  P U B L I C   I N S T A N C E   M E T H O D S
  //
  /**
   * get the URI format of this node
   */
  public URI toURI() {return URI.create(getURIString());}

  /**
   * Will add the value as a  child of this node.  The URITreeNode class will make sure that there
   * is only one node per value.  This node will then be returned with line could be used to add a
   * path to a node.
   *
   * @param childValue child separated by pound or slash from its parent
   * @return the child node
   */
  private synchronized URITreeNode add(String childValue)
  {
    URITreeNode newChild;

    if (childValue == null)
    {
      throw new IllegalArgumentException("childValue is null");
    }

    if (this.children == null)
    {
      this.children = new Hashtable<String, URITreeNode>();
      newChild = null;
    }
    else
    {
      // An existing child with the same segment is reused, so each URI maps to exactly one node.
      newChild = this.children.get(childValue);
    }

    if (newChild == null)
    {
      newChild = new URITreeNode(childValue);
      newChild.parent = this;
      this.children.put(childValue, newChild);
    }

    return newChild;
  }

  /**
   * Will return the parent of this node or null if the node is the root.
   *
   * @return a URITreeNode or null
   */
  public URINode getParent()
  {
    return this.parent;
  }

  /**
   * Will give the number of direct children or zero if there are no children.
   *
   * @return children count
   */
  public int getChildCount()
  {
    if (this.children == null)
    {
      return 0;
    }

    return this.children.size();
  }

  /**
   * Will return true if the specified node is a child of this node.  If the child is null or this
   * node has no children then false will be returned.
   *
   * @param aNode the node to check
   * @return true if aNode is a child of this node
   */
  public boolean isNodeChild(URITreeNode aNode)
  {
    boolean retval;
    if (aNode == null)
    {
      retval = false;
    }
    else if (getChildCount() == 0)
    {
      retval = false;
    }
    else
    {
      retval = (aNode.getParent() == this);
    }

    return retval;
  }

  /**
   * Returns the direct child with the specified value, or null if there is no such child.
   *
   * @param childValue the path fragment of the child
   * @return the child node or null
   */
  public URITreeNode getChild(String childValue)
  {
    if (children == null)
    {
      return null;
    }
    return children.get(childValue);
  }

  public boolean isLeaf()
  {
    return this.getChildCount() == 0;
  }

  /**
   * Returns the value of this node's path unless the node was created without a value in which case
   * an empty string will be returned.  No node ever returns a null otherwise.
   *
   * @return string that will be empty or a path
   */
  public String getValue()
  {
    return this.value;
  }

  /**
   * This method will return true if the object passed is a URITreeNode and if that URI represented
   * by this node is equal to the URI string presented by the passed URITreeNode.
   *
   * @param o the object to compare with
   * @return true or false as described above
   */
  public boolean equals(Object o)
  {
    if (o == this)
    {
      return true;
    }
    if (o instanceof URI)
    {
      // A URI argument only logs an error and a stack trace. It still returns false below, because
      // a URI is not a URITreeNode.
      logger.error("SHOULD NOT HAPPEN, trying to compare a URI to a URINode");
      Thread.dumpStack();
    }
    if (!(o instanceof URITreeNode))
    {
      return false;
    }

    URITreeNode tmpNode = (URITreeNode) o;

    // Equality is by the full rebuilt URI string, not by node identity.
    return this.getURIString().equals(tmpNode.getURIString());
  }

  /**
   * Hashes the full URI string, as equals compares it.
   */
  public int hashCode()
  {
    return getURIString().hashCode();
  }

  /**
   * Will return an empty string if this is the root, mostly for testing.  Otherwise the method will
   * walk up the tree and build a string of all the nodes that need to be combined in order to get
   * the full value.
   *
   * @return a string will not be null
   */
  public String toString()
  {
    return getURIString();
  }

  /**
   * Will return an empty string if this is the root, mostly for testing.  Otherwise the method will
   * walk up the tree and build a string of all the nodes that need to be combined in order to get
   * the full value.
   *
   * @return a string will not be null
   */
  public String getURIString()
  {
    String thisValue = getValue();
    URITreeNode tmp = this;
    URITreeNode parent = (URITreeNode) tmp.getParent();

    if (parent != null)
    {
      StringBuilder path = new StringBuilder(thisValue);
      do
      {
        path.insert(0, parent.getValue());
        tmp = parent;
        parent = (URITreeNode) tmp.getParent();
      }
      while (parent != null);

      return path.toString();
    }
    else
      return thisValue;
  }

  //                    P R I V A T E   M E T H O D S
  //
  private static List<String> splitIntoPathSegment(String uri)
  {
    int offset = 0;
    int indexOfPound = uri.indexOf(POUND);
    int indexOfSlash = uri.indexOf(SLASH);

    List<String> allMatch = new ArrayList<String>();

    while (indexOfPound >= 0 || indexOfSlash >= 0)
    {
      int nextToken;

      if ((indexOfPound >= 0) && ((indexOfPound < indexOfSlash) || (indexOfSlash < 0)))
      {
        nextToken = indexOfPound;
        indexOfPound = uri.indexOf(POUND, indexOfPound+1);
      }
      else if ((indexOfSlash >= 0) && ((indexOfSlash < indexOfPound) || (indexOfPound < 0)))
      {
        nextToken = indexOfSlash;
        indexOfSlash = uri.indexOf(SLASH, indexOfSlash+1);
      }
      else
      {
        // Should not end up here, but will break the loop.
        break;
      }

      if (offset != nextToken)
      {
        // Segment strings are shared through SHARED_STRINGS, so nodes with equal text reference
        // one String.
        allMatch.add(internString(uri.substring(offset, nextToken)));
        offset = nextToken;
      }
    }

    // The tail from the last separator is always added. A trailing "/" therefore becomes its own
    // segment, and "" yields one "" segment.
    allMatch.add(internString(uri.substring(offset)));

    return allMatch;
  }


  private static URINode addNodesFromUri(URITreeNode baseNode, String uri)
  {
    List<String> childs = splitIntoPathSegment(uri);
    URITreeNode last = baseNode;

    for (String child : childs)
    {
      last = last.add(child);
    }

    return last;
  }

  public static URITreeNode getNodeFromUri(String uri)
  {
    // Unlike create, this only looks up nodes: nothing is encoded or added, and it returns null at
    // the first missing segment.
    List<String> pathSegments = splitIntoPathSegment(uri);
    URITreeNode tmpNode = root;

    for (String segment : pathSegments)
    {
      tmpNode = tmpNode.getChild(segment);

      if (tmpNode == null)
      {
        return null;
      }
    }

    return tmpNode;


  }
  //                                     S T A T I C S

  /**
   * Will return the node representing the specified URI, adding any missing nodes to the tree.
   *
   * @param uri a name like xxx://host.example/abc/def
   * @return the node for the URI
   */
  public static URINode create(String uri)
  {
    // The input is encoded before splitting, so equal URIs always reach the same stored nodes.
    String encodedString = URIEncoder.encodeURI(uri);

    // The syntax check runs only when assertions are enabled. On failure it throws
    // IllegalArgumentException rather than failing the assert.
    assert assertURI(encodedString);
    return addNodesFromUri(root, encodedString);
  }

  private static boolean assertURI(String uri)
  {
    try
    {
      new URI(uri);
    }
    catch (URISyntaxException e)
    {
      throw new IllegalArgumentException("create - Invalid source URI syntax:" + uri);
    }

    return true;
  }

  public URINode createChild(String path)
  {
    String encodedPath = URIEncoder.encodePath(path);
    // The path is encoded with encodePath, and its segments are added beneath this node instead of
    // the root.
    return addNodesFromUri(this, encodedPath);
  }

  public static URINode create(URI uri)
  {
    return create(uri.toString());
  }

  private static String internString(String s)
  {
    if (s == null)
    {
      return null;
    }
    // The first instance of each string is kept. Entries are never removed, so the map grows with
    // every distinct segment.
    String shared = SHARED_STRINGS.get(s);
    if (shared != null)
    {
      return shared;
    }

    SHARED_STRINGS.put(s, s);
    return s;

  }

  public int compareTo(Object o)
  {
    // Any other type throws ClassCastException. The order is plain String order of the full URIs.
    return this.getURIString().compareTo(((URITreeNode)o).getURIString());
  }

    /**
     * Parent and children are not written. Reading back re-creates the path under the static root.
     */
    private void writeObject(java.io.ObjectOutputStream out)
      throws IOException {
    // Only the URI string is serialized.
    out.writeObject(this.toString());
  }

  private void readObject(java.io.ObjectInputStream in)

      throws IOException, ClassNotFoundException
  {
     String string= (String) in.readObject();
     // Look up or create the shared node in the tree; readResolve returns it in place of this one.
     tmpNode = (URITreeNode) URITreeNode.create(string);

  }

  private Object readResolve() throws ObjectStreamException
  {
    // Returning the shared node means deserialization yields the same instance that create would
    // return. tmpNode is cleared so this throwaway copy keeps no reference.
    URITreeNode node =tmpNode;
    tmpNode = null;
    return node;

  }
}
