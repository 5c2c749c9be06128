/*
 * Every state that a teleport result or snapshot can report.
 */
package org.draridex.yurtp.api;

public enum TeleportStatus {
    IDLE,
    PENDING,
    SEARCHING,
    SUCCESS,
    NO_SAFE_LOCATION,
    CANCELLED,
    REJECTED,
    TELEPORT_FAILED,
    PLAYER_OFFLINE,
    ERROR
}
