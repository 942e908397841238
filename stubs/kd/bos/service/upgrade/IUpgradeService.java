/*
 * Stand-in for the platform's upgrade hook contract: after its SQL step the upgrade calls
 * afterExecuteSqlWithResult on each registered service (the start does the same).
 */
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
