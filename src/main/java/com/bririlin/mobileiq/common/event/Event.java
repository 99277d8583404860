package com.bririlin.mobileiq.common.event;

/**
 * A plain notice handed to observers when something they watch has changed.
 */
public class Event {
}
