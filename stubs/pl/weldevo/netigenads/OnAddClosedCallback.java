// Stand-in for the maker's ad library's callback: told when a full-screen ad closes or did not load.
package pl.weldevo.netigenads;

public interface OnAddClosedCallback {
    void addClosed();

    void notLoaded();
}
