/*
 * Stand-in for the ijkplayer engine's track description (player.TrackInfo).
 */
package player;

public interface TrackInfo {
}
