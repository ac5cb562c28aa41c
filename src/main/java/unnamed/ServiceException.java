/*
 * Thrown by ChunkLoader.load when the service fails; the loader step then uses the fallback loader.
 */
package unnamed;

public class ServiceException extends Exception {
}
