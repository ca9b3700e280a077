package com.norratia.android;

// Lock object shared by the surface inputs to coordinate access to the
// encoder's input surface.
final class SurfaceSyncLock
{
  // Set by a waiter just before it waits on this lock.
  boolean ready;
  // The game's GL thread, which answers the waiters and so never waits itself.
  Thread glThread;
}
