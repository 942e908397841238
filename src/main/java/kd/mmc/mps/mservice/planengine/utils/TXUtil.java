/*
 * Wraps the platform TX factory to open a scope that either starts a new transaction or runs
 * outside any transaction, and hands the handle straight back to the caller.
 */
package kd.mmc.mps.mservice.planengine.utils;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * 事务工具类
 */
public class TXUtil {
    /**
     * requiresNew 是新开事务的方法
     * @param tag
     * @return
     */
    public static TXHandle requiresNew(String tag){
        return TX.requiresNew(tag);
    }

    /**
     * notSupported是非事务执行方法，不启用事务的关键方法。
     * @param tag
     * @return
     */
    public static TXHandle notSupported(String tag){
        return TX.notSupported(tag);
    }
}
