package com.ixsano.nehakakkarsongs;

// SKELETON: contract only, to be implemented.
public class NetworkChecker
{
  public static boolean isOnline() { return false; }
  public static boolean isAllowed() { return false; }
}
