/*
 * Swing TreeModel with three levels: a root holding named groups, each holding parameters.
 * addParameter files each parameter under a group matched by name ignoring case, creating the
 * group when needed. Besides tree navigation, the model offers a flat row view: every group in
 * order, each followed by its parameters unless it is collapsed. getNodeAt, indexOfName,
 * getValueAt, setValueAt and setGroupCollapsed all index into that view. Listeners are kept in an
 * EventListenerList, but this class fires no events itself.
 */
package IxreNex;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class ParameterTreeModel implements TreeModel
{
  public static class Parameter
  {
    public final static String[] BOOL_STRINGS =
    { "true", "false" };

    public final String label;
    public final String name;
    public final String type;
    public final Object defaultValue;
    public final boolean required;
    public final boolean masked;
    public final boolean readOnly;

    /**
     * The only mutable parameter field; setValueAt writes it.
     */
    public Object value;

    public Parameter( String label, String name, String type, Object value,
                      Object defaultValue, boolean required,
                      boolean masked, boolean readOnly )
    {
      this.label = label;
      this.name = name;
      this.type = type;
      this.value = value;
      this.defaultValue = defaultValue;
      this.required = required;
      this.masked = masked;
      this.readOnly = readOnly;
    }

    public boolean isBooleanType()
    {
      // Matches "Boolean" or "bool" in any case.
      return StringUtil.equalsIgnoreCase("Boolean", type) || StringUtil.equalsIgnoreCase("bool", type);
    }

    @Override
    public String toString()
    {
      return label;
    }
  }

  public class Group
  {
    public final String name;
    public List<Parameter> parameters;
    /**
     * When true, the group's parameters drop out of the flat row numbering and later rows move up.
     */
    public boolean collapsed;

    public Group( String name )
    {
      this.name = name;
      parameters = new ArrayList<Parameter>();
      collapsed = false;
    }

    @Override
    public String toString()
    {
      return name;
    }
  }

  class RootNode
  {
    public List<Group> groups;

    public RootNode()
    {
      groups = new ArrayList<Group>();
    }
  }

  private RootNode root;
  private EventListenerList listeners = new EventListenerList();

  /**
   * Ctor
   */
  public ParameterTreeModel()
  {
    root = new RootNode();
  }

  /**
   * Adds a parameter to the group with the given name; the group is created if it does not exist yet.
   */
  public void addParameter( String groupName, String parameterLabel,
                            String parameterName, String parameterType,
                            Object parameterValue, Object defaultValue,
                            boolean required, boolean masked, boolean readOnly )
  {
    Group g = null;
    // The loop does not break, so when several groups match the name ignoring case, the last one
    // wins. groupName must be non-null because equalsIgnoreCase is called on it.
    for (Group temp : root.groups)
    {
      if (groupName.equalsIgnoreCase(temp.name))
      {
        g = temp;
      }
    }

    if (g == null)
    {
      g = new Group(groupName);
      root.groups.add(g);
    }

    g.parameters.add(new Parameter(parameterLabel, parameterName,
                                   parameterType, parameterValue, defaultValue,
                                   required, masked, readOnly));
  }

  @Override
  public Object getRoot()
  {
    return root;
  }

  @Override
  public Object getChild( Object parent, int index )
  {
    // A Parameter or an unknown parent yields null, and an out-of-range index throws from
    // List.get.
    if (parent instanceof RootNode)
    {
      return ((RootNode) parent).groups.get(index);
    }
    else if (parent instanceof Group)
    {
      return ((Group) parent).parameters.get(index);
    }
    return null;
  }

  @Override
  public int getChildCount( Object parent )
  {
    if (parent instanceof RootNode)
    {
      return ((RootNode) parent).groups.size();
    }
    else if (parent instanceof Group)
    {
      return ((Group) parent).parameters.size();
    }
    return 0;
  }

  @Override
  public boolean isLeaf( Object node )
  {
    // Only parameters are leaves; a group with no parameters is still a branch.
    if (node instanceof Parameter)
    {
      return true;
    }
    return false;
  }

  @Override
  public void valueForPathChanged( TreePath path, Object newValue )
  {
  }

  @Override
  public int getIndexOfChild( Object parent, Object child )
  {
    return 0;
  }

  @Override
  public void addTreeModelListener( TreeModelListener l )
  {
    listeners.add(TreeModelListener.class, l);
  }

  @Override
  public void removeTreeModelListener( TreeModelListener l )
  {
    listeners.remove(TreeModelListener.class, l);
  }

  // helper
  public int indexOfName( String name )
  {
    // Walks the same flat order as getNodeAt and matches group and parameter names ignoring case,
    // keeping the last match or -1. Example: group A expanded with x and y, then group B, gives
    // rows A=0, x=1, y=2, B=3, so "y" is 2. With A collapsed, B becomes 1 and "y" gives -1.
    int counter = -1;
    int last = -1;
    for (Group group : root.groups)
    {
      counter++;
      if (StringUtil.equalsIgnoreCase(group.name, name))
      {
        last = counter;
      }
      if (!group.collapsed)
      {
        for (Parameter p : group.parameters)
        {
          counter++;
          if (StringUtil.equalsIgnoreCase(p.name, name))
          {
            last = counter;
          }
        }
      }
    }
    return last;
  }

  public Object getValueAt( int index )
  {
    Object object = getNodeAt(index);

    if (object instanceof Parameter)
    {
      Parameter p = (Parameter) object;
      Object value = p.value;
      // A string the codec reports as encoded is decoded before it is returned.
      if( ( value instanceof String ) && SecretCodec.isEncoded( (String)value ) )
          value = SecretCodec.decode( (String)value );
      // Masking counts the characters of the stored value's text, not the decoded one, and returns
      // that many asterisks; stored text of 6 characters gives "******".
      if (p.masked && p.value != null)
      {
        int count = p.value.toString().length();
        StringBuilder sb = new StringBuilder(count);
        while (count-- > 0)
        {
          sb.append("*");
        }
        value = sb.toString();
      }
      return value;
    }
    // Group rows and rows past the end return null.
    return null;
  }

  public void setValueAt( int index, Object value )
  {
    Object object = getNodeAt(index);
    if( ( value instanceof String ) && SecretCodec.isEncoded( (String)value ) )
        value = SecretCodec.encode( (String)value );

    // The stored value is replaced only when its text differs from the new one ignoring case; a
    // null stored or new value counts as no text.
    if (object instanceof Parameter && !StringUtil.equalsIgnoreCase(Objects.toString(((Parameter) object).value, null), Objects.toString(value, null)))
    {
      Parameter p = (Parameter) object;
      p.value = value;
    }
  }

  /**
   * @return the group or parameter at the given visible row, or null
   */
  public Object getNodeAt( int index )
  {
    // The counter starts at -1 and rises once per visible row. Parameters of collapsed groups are
    // skipped, so toggling a group renumbers every later row.
    int counter = -1;
    for (Group parameterGroup : root.groups)
    {
      counter++;
      if (counter == index)
      {
        return parameterGroup;
      }
      if (!parameterGroup.collapsed)
      {
        for (Parameter p : parameterGroup.parameters)
        {
          counter++;
          if (counter == index)
          {
            return p;
          }
        }
      }
    }
    return null;
  }

  public void setGroupCollapsed( int index, boolean collapsed )
  {
    // Only a row that is a group changes; parameter rows and out-of-range rows are ignored.
    Object o = getNodeAt(index);
    if (o instanceof Group)
    {
      ((Group) o).collapsed = collapsed;
    }
  }
}
