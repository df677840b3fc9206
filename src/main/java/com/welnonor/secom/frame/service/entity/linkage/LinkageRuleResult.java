/*
 * Gson target for the linkage rule query response; getResult maps each rule group name to that
 * group's list of rules.
 */
package com.welnonor.secom.frame.service.entity.linkage;

import java.util.List;
import java.util.Map;

/**
 * /als/config/query 的结果：联动规则，以规则组名为键
 */
public class LinkageRuleResult {
    private Map<String, List<LinkageRule>> result;

    public Map<String, List<LinkageRule>> getResult() {
        return result;
    }
}
