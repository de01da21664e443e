/*
 * Carries no data; receiving an instance of this type is itself the signal.
 */
package com.valbeto.valbeto.events;

public class ConnectEvent {
}
