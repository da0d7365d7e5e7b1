/* Stand-in for the AT Internet tracker SDK (see ATInternet). */
package com.atinternet.tracker;

public interface SetConfigCallback {
    void setConfigEnd();
}
