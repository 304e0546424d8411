/*
 * Stand-in for Egret Native's launcher interface (Egret's runtime is a game engine that no
 * registry serves). Only what the app names: the callback through which JavaScript reaches Java.
 */
package org.egret.runtime.launcherInterface;

public interface INativePlayer {

    interface INativeInterface {
        void callback(String message);
    }
}
