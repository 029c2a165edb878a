// Host stand-in (Kingdee platform): permissions, answered from a grant table that the console's `grant` or a test
// fills, and the super user flag of the user's record; nothing is granted that these do not hold.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class PermissionServiceHelper {
    private static final List<String[]> grants = new ArrayList<>();

    public static void clear() {
        grants.clear();
    }

    /** The user may do the permission item on the entity of the app in the org; "*" stands for any app or entity. */
    public static void grant(long userId, long orgId, String appId, String entity, String permItem) {
        grants.add(new String[]{String.valueOf(userId), String.valueOf(orgId), appId, entity, permItem});
    }

    /** 1 when granted, else 0. */
    public static int checkPermission(Long userId, long orgId, String appId, String entity, String permItem) {
        for (String[] grant : grants) {
            if (grant[0].equals(String.valueOf(userId)) && grant[1].equals(String.valueOf(orgId)) && (appId == null || "*".equals(grant[2]) || grant[2].equals(appId))
                    && ("*".equals(grant[3]) || grant[3].equals(entity)) && grant[4].equals(permItem)) {
                return 1;
            }
        }
        return 0;
    }

    /** A super user is one whose user record (bos_user) has the flag issuperuser set; any other may do what the grant table holds. */
    public static boolean isSuperUser(long userId) {
        DynamicObject user = Store.load("bos_user", userId);
        return user != null && user.getBoolean("issuperuser");
    }
}
