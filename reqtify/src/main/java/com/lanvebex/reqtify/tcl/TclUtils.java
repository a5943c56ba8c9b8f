package com.lanvebex.reqtify.tcl;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a flat list of level-tagged groups into nodes through a caller-supplied factory.
 */
public class TclUtils {

  public interface TreeNodeFactory<T> {

    public T newInstance(TclArray array);

    public void addChild(T parent, T child);

    public void done(T node);

    public void copyNode(T source, T target);
  }

  public interface TreeNodeFactory2<T> {

    public T newInstance(TclArray array);

    public void addChild(T parent, TclArray parentArray, T child, TclArray childArray);

    public void done(T node, TclArray array);
  }

  /**
   * Builds a tree of elements from tcl arrays.
   * 
   * @param <T> the type of nodes in the tree under construction
   * @param array the source arrays containing elements for the new tree
   * @param root the root element for the new tree
   * @param factory an interface that must implement a way to create children elements, build the tree and free
   *        elements
   */
  public static <T> void buildTree(TclArray array, T root, TreeNodeFactory<T> factory) {
    // Stack holds the current ancestor path; index n is the open node at level n, with root at 0.
    List<T> stack = new ArrayList<T>();
    stack.add(root);
    for (TclObject object : array) {
      if (object instanceof TclArray) {
        TclArray child = (TclArray) object;
        T childNode = factory.newInstance(child);
        int level = Integer.parseInt(child.getString(0));
        // A level-0 group is not added as a child; its node is copied onto root, and it never
        // reaches done.
        if (level == 0) {
          // level = 0 => overwrite information on top
          factory.copyNode(childNode, root);
        } else {
          // level goes up => remove from stack elements under level
          while (level <= stack.size() - 1) {
            factory.done(stack.remove(stack.size() - 1));
          }
          // add childobject under parent + push on stack
          factory.addChild(stack.get(stack.size() - 1), childNode);
          stack.add(childNode);
        }
      }
    }
    // free elements to end
    while (!stack.isEmpty()) {
      factory.done(stack.remove(stack.size() - 1));
    }
  }

  /**
   * Builds a list of elements from tcl arrays.
   * 
   * @param <T> the type of nodes in the list under construction
   * @param array the source arrays containing elements for the new list
   * @param root the root element for the new list
   * @param factory an interface that must implement a way to create children elements, build the list and free
   *        elements
   */
  public static <T> void buildList(TclArray array, T root, TreeNodeFactory<T> factory) {
    // Flat variant: every non-null node goes straight under root, whatever its first element says.
    List<T> stack = new ArrayList<T>();
    stack.add(root);
    for (TclObject object : array) {
      if (object instanceof TclArray) {
        TclArray child = (TclArray) object;
        T node = factory.newInstance(child);
        // A null from newInstance drops that group entirely, with no addChild or done call.
        if (node != null) {
          factory.addChild(root, node);
          stack.add(node);
        }
      }
    }
    // free elements to end
    while (!stack.isEmpty()) {
      factory.done(stack.remove(stack.size() - 1));
    }
  }

  /**
   * Like buildTree but passes each node's source list along; there is no level-0 special case, so
   * a level-0 group goes under root, which is never popped before the end.
   */
  public static <T> void buildTree(TclArray array, T root, TclArray rootArray, TreeNodeFactory2<T> factory) {
    List<T> stack = new ArrayList<T>();
    // Kept in step with stack so each node is always paired with its own list.
    List<TclArray> arrayStack = new ArrayList<TclArray>();
    stack.add(root);
    arrayStack.add(rootArray);
    for (TclObject object : array) {
      if (object instanceof TclArray) {
        TclArray attribute = (TclArray) object;
        T childNode = factory.newInstance(attribute);
        int level = Integer.parseInt(attribute.getString(0));

        // level goes up => remove from stack elements under level
        while (level <= stack.size() - 1 && stack.size() > 1) {
          factory.done(stack.remove(stack.size() - 1), arrayStack.remove(arrayStack.size() - 1));
        }

        // add child object under parent + push on stack
        T parentObject = stack.get(stack.size() - 1);
        TclArray parentTclObject = arrayStack.get(arrayStack.size() - 1);
        factory.addChild(parentObject, parentTclObject, childNode, attribute);
        stack.add(childNode);
        arrayStack.add(attribute);
      }
    }

    // free elements to end
    while (!stack.isEmpty()) {
      factory.done(stack.remove(stack.size() - 1), arrayStack.remove(arrayStack.size() - 1));
    }
  }
}
