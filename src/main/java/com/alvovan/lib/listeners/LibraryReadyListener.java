/*
 * Single callback signalling that the library is ready for use.
 */
package com.alvovan.lib.listeners;

public interface LibraryReadyListener {
    void onLibraryReady();
}
