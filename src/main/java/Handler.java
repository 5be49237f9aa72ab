/**
 * Marker interface that only inherits the members of Defaults.
 */
public interface Handler extends Defaults
{}
