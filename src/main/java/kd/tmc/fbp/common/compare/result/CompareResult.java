/*
 * Holds one match group: the source ids and target ids that belong together, each kept once in
 * insertion order. The getters return the live sets, so callers fill them through the getters.
 */
package kd.tmc.fbp.common.compare.result;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 一组匹配结果：源单与目标单
 */
public class CompareResult {
    private final Set<Object> srcIdSet = new LinkedHashSet<>();
    private final Set<Object> tarIdSet = new LinkedHashSet<>();

    public Set<Object> getSrcIdSet() {
        return srcIdSet;
    }

    public Set<Object> getTarIdSet() {
        return tarIdSet;
    }
}
