/*
 * Declares three lowercase constants, with no fields or behavior.
 */
package unnamed;

public enum RenderMode {

   surface,
   texture,
   image;

}
