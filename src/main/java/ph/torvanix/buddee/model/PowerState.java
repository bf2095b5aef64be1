/*
 * Two-valued on/off state; name() yields the constant names On and Off.
 */
package ph.torvanix.buddee.model;

public enum PowerState {
    On,
    Off
}
