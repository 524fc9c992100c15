// Stand-in for the corp option "my group corp": the group a corp belongs to (our_info.GroupCorpNo_).
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.cache.OurInfoList;

@Component
public class MyGroupCorpNo {

    /** The current corp's group corp number, or "" when it belongs to no group. */
    public String getValue(IHandle handle) {
        return getOtherValue(handle, handle.getCorpNo());
    }

    /** That corp's group corp number, or "". */
    public String getOtherValue(IHandle handle, String corpNo) {
        return OurInfoList.get(corpNo).map(item -> item.getGroupCorpNo_() == null ? "" : item.getGroupCorpNo_())
                .orElse("");
    }
}
