// Host stand-in (Kingdee platform): thread pools; the work runs once the user's current action is done, so a run
// or test sees its end when that action returns.
package kd.bos.threads;

import kd.bos.host.Host;

public class ThreadPools {
    public static void executeOnce(String name, Runnable runnable) {
        Host.later(runnable);
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable runnable) {
        Host.later(runnable);
    }
}
