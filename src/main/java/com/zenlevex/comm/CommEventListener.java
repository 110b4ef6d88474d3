/*
 * Callback that receives a numeric event code with an optional payload.
 */
package com.zenlevex.comm;

public interface CommEventListener {
    void onEvent(int eventID, Object obj);
}
