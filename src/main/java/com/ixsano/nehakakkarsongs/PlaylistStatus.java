package com.ixsano.nehakakkarsongs;

// SKELETON: contract only, to be implemented.
public enum PlaylistStatus
{
  UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
  EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
  SAVING, SAVED, ERROR_SAVING
}
