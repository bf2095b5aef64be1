package ph.torvanix.buddee;

/** Type of PlugsFragment's (unused) model field. */
public class PlugModel {
}
