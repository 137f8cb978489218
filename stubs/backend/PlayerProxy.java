/*
 * Stand-in for the ijkplayer engine's wrapper player (backend.*): a player that hands on to
 * another one.
 */
package backend;

import player.IMediaPlayer;

public abstract class PlayerProxy implements IMediaPlayer {
    public IMediaPlayer backendPlayer;
}
