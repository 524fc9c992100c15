// Stand-in for the platform's group token: where the current corp stands in its group (from our_info).
package site.obvoro.common.core;

import cn.cerc.db.core.IHandle;

import java.util.Optional;

import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.cache.OurInfoList;

public class GroupToken {
    private final IHandle handle;

    public GroupToken(IHandle handle) {
        this.handle = handle;
    }

    /** The current corp is a sub-corp of a group that runs in business-centre mode. */
    public boolean isChildCorp() {
        Optional<OurInfoEntity> corp = OurInfoList.get(handle.getCorpNo());
        if (corp.isEmpty())
            return false;
        String groupCorpNo = corp.get().getGroupCorpNo_();
        if (groupCorpNo == null || groupCorpNo.isEmpty() || groupCorpNo.equals(handle.getCorpNo()))
            return false;
        return OurInfoList.get(groupCorpNo).map(item -> Boolean.TRUE.equals(item.getBusiCenterMode_()))
                .orElse(false);
    }

    /** The current corp is a group corp that runs in business-centre mode (the business centre). */
    public boolean isGroupCorp() {
        return OurInfoList.get(handle.getCorpNo())
                .map(item -> Boolean.TRUE.equals(item.getIsGroup_()) && Boolean.TRUE.equals(item.getBusiCenterMode_()))
                .orElse(false);
    }
}
