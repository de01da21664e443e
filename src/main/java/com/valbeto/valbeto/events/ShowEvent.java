/*
 * An event that carries one ShowEventType (reset, share or loaded); the type is set at
 * construction and read through getType.
 */
package com.valbeto.valbeto.events;

public class ShowEvent {
    private ShowEventType mType;

    public ShowEvent(ShowEventType type) {
        mType = type;
    }

    public ShowEventType getType() {
        return mType;
    }

    public enum ShowEventType {RESET, SHARE, LOADED}
}
