/*
 * Sets the small, medium and large sizes to 136, 256 and 512.
 */
package IxreNex;

public class DefaultSizes extends SizeSettings
{
  public DefaultSizes()
  {
    largeSize = 512;
    smallSize = 136;
    mediumSize = 256;
  }
}
