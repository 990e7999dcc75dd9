package IxreNex;

class IntStack
{
    /**
     * size always equals stack.length.
     */
    private int[] stack = new int[16];
    private int size = 16;
    private int depth = 0;
    
    /**
     * Sets the size to 0 without clearing the data.  If doing numeric
     * calculations or equality comparisons, you should remember to call
     * depth to get the size of the data in the stack.
     */
    public void clear()
    {
        depth = 0;
    }
    
    public void push(int value)
    {
        stack[depth++] = value;
        // The array grows as soon as it fills, so the next push always has room. For example, the
        // 16th push grows it to 32.
        if(depth == size)
        {
            // double the array size for the next iteration.
            size *= 2;
            int[] temp = new int[size];
            System.arraycopy(this.stack,0, temp, 0, depth);
            stack = temp;
        }
    }
    
    /**
     * Popping an empty stack throws ArrayIndexOutOfBoundsException.
     */
    public int pop()
    {
        // the elements are not cleared; decrementing the depth is enough
        // because it is a stack of primitive values.
        return stack[--depth];
    }
    
    public int peek()
    {
        // Peeking at an empty stack throws ArrayIndexOutOfBoundsException.
        return stack[depth - 1];
    }
    
    public int depth()
    {
        return depth;
    }
}
