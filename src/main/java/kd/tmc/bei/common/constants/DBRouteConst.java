/*
 * One shared route to the tmc database for all callers.
 */
package kd.tmc.bei.common.constants;

import kd.bos.db.DBRoute;

/**
 * 数据库路由
 */
public class DBRouteConst {
    public static final DBRoute TMC = new DBRoute("tmc");
}
