/*
 * Holds one mutable flag, false until set, and is shared by reference.
 */
package runtime;

/** Whether sending a ticket has started: set before the first byte is written. */
public final class PrintResult {
    public boolean written;
}
