/*
 * Handle whose stop ends the watch it was returned for.
 */
package com.eltetra.harp.client.watch;

public interface WatchRegistration {
    void stop();
}
