/*
 * The two playback sources a user can choose between.
 */
package com.ixsano.nehakakkarsongs;

/** How audio is played: streamed from its source, or from a downloaded copy. */
public enum PlayerType
{
  STREAM, DOWNLOAD
}
