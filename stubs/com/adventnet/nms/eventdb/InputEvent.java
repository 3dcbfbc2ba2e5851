// Stand-in for the host's input event: an event raised by a user action on an alarm (user property UserAction).
package com.adventnet.nms.eventdb;

public class InputEvent extends Event {
    private static final long serialVersionUID = 1L;
}
