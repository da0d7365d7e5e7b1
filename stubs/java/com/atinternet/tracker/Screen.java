/* Stand-in for the AT Internet tracker SDK (see ATInternet): a screen view, kept when sent. */
package com.atinternet.tracker;

public final class Screen {
    private final Tracker tracker;
    private final String name;
    private int level2 = -1;

    Screen(Tracker tracker, String name) {
        this.tracker = tracker;
        this.name = name;
    }

    public Screen setLevel2(int level2) {
        this.level2 = level2;
        return this;
    }

    /**
     * Only appends to the tracker's list; the real SDK sends a hit.
     */
    public void sendView() {
        tracker.send(this);
    }

    public String getName() {
        return name;
    }

    public int getLevel2() {
        return level2;
    }
}
