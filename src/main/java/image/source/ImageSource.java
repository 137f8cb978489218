/*
 * Enumerates three image origins: network, disc cache and memory cache.
 */
package image.source;

@SuppressWarnings("unused")
public enum ImageSource
{
	NETWORK(),

	DISC_CACHE(),

	MEMORY_CACHE()
}
