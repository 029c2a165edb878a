/*
 * Finds business bills whose bankcheckflag equals a transaction detail's reconciliation flag and
 * returns their ids as a set.
 */
package kd.tmc.bei.business.opservice.elec;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 回单匹配交易明细后的业务单据处理
 */
public class ElecMatchDetailService {
    /**
     * 与交易明细对账标识相同的业务单据（付款单）
     *
     * @param bizEntity    业务单据实体
     * @param detailEntity 交易明细实体
     * @param detailId     交易明细
     * @param bankCheckFlag 对账标识
     */
    public Set<Long> checkBizBillGetReceipt(String bizEntity, String detailEntity, long detailId, String bankCheckFlag) {
        // An empty flag returns an empty set without querying the business entity.
        if (EmptyUtil.isEmpty(bankCheckFlag)) {
            return new HashSet<>();
        }
        return QueryServiceHelper.query(bizEntity, "id", new QFilter[]{new QFilter("bankcheckflag", "=", bankCheckFlag)}).stream()
                .map(bill -> bill.getLong("id")).collect(Collectors.toSet());
    }
}
