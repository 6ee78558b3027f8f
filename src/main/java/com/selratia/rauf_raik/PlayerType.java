package com.selratia.rauf_raik;

/**
 * How the app plays podcast tracks: streamed by AudioService.
 */
public enum PlayerType {
    STREAM
}
