/*
 * Adds writeLine, which writes the text and then a line break; the no-argument constructor passes
 * a null target.
 */
package IxreNex;

/**
 * Writes text line by line.
 */
public class LineWriter
    extends TextWriter
{
    public LineWriter()
    {
        this(null);
    }

    public LineWriter(OutputTarget out)
    {
        super(out);
    }

    public void writeLine(String line)
    {
        write(line);
        newLine();
    }
}
