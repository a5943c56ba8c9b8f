/*
 * A list of TclObject nodes that is itself a TclObject, so arrays nest into a tree with TclString
 * leaves. asString, appendAsJsonOn and appendAsDebugOn each walk that tree. The search and collect
 * methods treat a nested array headed by a string as a named group, whose second element is its
 * value.
 */
package com.lanvebex.reqtify.tcl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class TclArray extends ArrayList<TclObject> implements TclObject {

  private static final long serialVersionUID = 1L;

  @Override
  public boolean isString() {
    return false;
  }

  @Override
  public boolean isArray() {
    return true;
  }

  /**
   * Flattens the element, so a nested array yields its joined leaf text instead of failing.
   */
  public String getString(int index) {
    return get(index).asString();
  }

  public TclArray getArray(int index) {
    return (TclArray) get(index);
  }

  @Override
  public String asString() {
    // A single element returns the child's own result without a builder; two or more are joined
    // with no separator, e.g. strings a and b give ab.
    switch (size()) {
    case 0:
      return "";
    case 1:
      return get(0).asString();
    default:
      StringBuilder builder = new StringBuilder();
      // StringBuilder never throws IOException, so the catch only satisfies the Appendable
      // signature.
      try {
        appendAsStringOn(builder);
      } catch (IOException e) {
        // never happen
      }
      return builder.toString();
    }
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    try {
      appendAsJsonOn(builder);
    } catch (IOException e) {
      // never happen
    }
    return builder.toString();
  }

  @Override
  public void appendAsStringOn(Appendable appendable) throws IOException {
    for (TclObject object : this) {
      object.appendAsStringOn(appendable);
    }
  }

  @Override
  public void appendAsJsonOn(Appendable appendable) throws IOException {
    boolean first = true;
    appendable.append('{');
    for (TclObject object : this) {
      if (first) {
        first = false;
      } else {
        appendable.append(", ");
      }
      object.appendAsJsonOn(appendable);
    }
    appendable.append('}');
  }

  public void appendAsDebugOn(Appendable appendable, int depth) throws IOException {
    boolean first = true;
    // allMatch is true for an empty array, so it prints as {}; an array holding only strings stays
    // on one line.
    if (stream().allMatch(object -> object.isString())) {
      appendable.append('{');
      for (TclObject object : this) {
        if (first) {
          first = false;
        } else {
          appendable.append(", ");
        }
        object.appendAsJsonOn(appendable);
      }
      appendable.append('}');
    } else {
      appendable.append("{\n");
      for (TclObject object : this) {
        if (first) {
          first = false;
        } else {
          appendable.append(",\n");
        }
        // Each child is indented depth + 1 two-space steps and the closing brace depth steps, so
        // at depth 0 the children get two spaces and the brace none.
        for (int i = 0; i <= depth; i++) {
          appendable.append("  ");
        }
        if (object.isArray()) {
          ((TclArray) object).appendAsDebugOn(appendable, depth + 1);
        } else {
          object.appendAsJsonOn(appendable);
        }
      }
      appendable.append('\n');
      for (int i = 0; i < depth; i++) {
        appendable.append("  ");
      }
      appendable.append('}');
    }
  }

  public String toDebugString() {
    StringBuilder builder = new StringBuilder();
    try {
      appendAsDebugOn(builder, 0);
    } catch (IOException e) {
      // never happen
    }
    return builder.toString();
  }

  /**
   * Returns the first nested array whose first element is a string equal to name, skipping empty
   * groups and groups headed by an array. Returns null when none match; name must not be null.
   */
  public TclArray searchGroupNamed(String name) {
    for (int i = 0, count = size(); i < count; i++) {
      TclObject object = get(i);
      if (object instanceof TclArray) {
        TclArray group = (TclArray) object;
        if (!group.isEmpty() && group.get(0).isString() && name.equals(group.get(0).asString())) {
          return group;
        }
      }
    }
    return null;
  }

  public TclArray searchLastGroupNamed(String name) {
    // Same test as searchGroupNamed, but scanning from the end, so duplicates resolve to the last
    // one.
    for (int i = size() - 1; i >= 0; i--) {
      TclObject object = get(i);
      if (object instanceof TclArray) {
        TclArray group = (TclArray) object;
        if (!group.isEmpty() && group.get(0).isString() && name.equals(group.get(0).asString())) {
          return group;
        }
      }
    }
    return null;
  }

  /**
   * Top-level strings and groups with fewer than two elements add nothing.
   */
  public List<String> collectGroupValues() {
    List<String> out = new ArrayList<String>();
    for (TclObject object : this) {
      if (object.isArray()) {
        TclArray group = (TclArray) object;
        if (group.size() >= 2) {
          out.add(group.getString(1));
        }
      }
    }
    return out;
  }

  public int getExpansionLevel() {
    // Throws NumberFormatException unless the first element's text is a decimal integer.
    return Integer.parseInt(getString(0));
  }
}
