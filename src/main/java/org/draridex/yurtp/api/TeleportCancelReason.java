/*
 * Lists the reasons a pending random teleport can be cancelled.
 */
package org.draridex.yurtp.api;

public enum TeleportCancelReason {
    MOVEMENT,
    DAMAGE,
    INTERACTION,
    CHAT,
    COMMAND,
    DISCONNECT,
    API,
    EVENT,
    PLUGIN_DISABLE
}
