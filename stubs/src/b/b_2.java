// Stand-in for the popup library's (stubs/src/b/c.java) dismiss listener.
package b;

public interface b_2 {

    /** The popup was closed. */
    void k();
}
