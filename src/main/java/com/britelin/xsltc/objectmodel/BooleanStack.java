package com.britelin.xsltc.objectmodel;

/**
 * Growable stack of booleans. pop, peek and setTop do no bounds check, so on an empty stack they
 * throw.
 */
public final class BooleanStack implements Cloneable
{

  private boolean[] container;

  /** Current size of the vector            */
  private int capacity;

  /** Index of the current top of the stack */
  private int top;

  public BooleanStack()
  {
    this(32);
  }
    
  public BooleanStack(int size)
  {
    capacity = size;
    container = new boolean[capacity];
    // top of -1 means empty.
    top = -1;
  }

  public final int size()
  {
    return top + 1;
  }

  public final void push (boolean s)
  {
    top++;
    // Grows when a push steps past the last slot.
    if (top == capacity) // grow
      grow();
    container[top]=s;
  }
    
  public final boolean pop()
  {
    boolean v = container[top];
    top--;
    return v;
  }

  // Discards the top and returns the new top, or false if the stack is empty
  public final boolean popOrFalse()
  {
    // Decrements before reading, so this returns the new top, not the discarded value.
    top--;
    return top >= 0 ? container[top] : false;
  }

  public final void setTop(boolean val)
  {
    container[top]=val;
  }

  public final boolean peek()
  {
    return container[top];
  }

  public final boolean peekOrFalse()
  {
    return top > -1 ? container[top] : false;
  }

  public boolean isEmpty()
  {
    return this.top==-1;
  }
    
  private void grow()
  {
    capacity = capacity * 2;
    boolean newVector[] = new boolean[capacity];

    // Called when top equals the old capacity, so all old slots are copied.
    System.arraycopy(container, 0, newVector, 0, top);
    container = newVector;
  }

  /**
   * Shallow copy: the clone shares the same container array.
   */
  public Object clone() throws CloneNotSupportedException
  {
    return super.clone();
  }   
}
