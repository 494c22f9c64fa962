package oracle.pgx.common;

/**
 * Stand-in for PGX's (the host's) base class of its plug-ins.
 */
public abstract class AbstractPlugin {
}
