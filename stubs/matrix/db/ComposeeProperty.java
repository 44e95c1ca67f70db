/*
 * Stand-in for the PLM host's composee property: it carries nothing here.
 */
package matrix.db;

public class ComposeeProperty {
}
