package javax.microedition.media.protocol;

/**
 * Stand-in for the MMAPI DataSource, which microemu-midp lacks; here only a parameter type.
 */
public abstract class DataSource {
}
