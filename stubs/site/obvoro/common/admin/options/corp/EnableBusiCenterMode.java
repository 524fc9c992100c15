// Stand-in for the corp option "business-centre mode" (our_info.BusiCenterMode_ of the group corp).
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.GroupToken;

@Component
public class EnableBusiCenterMode {

    /** The current corp's group (the corp itself when it names no group) runs in business-centre mode. */
    public static boolean isOn(IHandle handle) {
        String groupCorpNo = OurInfoList.get(handle.getCorpNo()).map(item -> item.getGroupCorpNo_()).orElse("");
        String corpNo = groupCorpNo == null || groupCorpNo.isEmpty() ? handle.getCorpNo() : groupCorpNo;
        return OurInfoList.get(corpNo).map(item -> Boolean.TRUE.equals(item.getBusiCenterMode_())).orElse(false);
    }

    /** Add and save buttons are shown except in a sub-corp of a business-centre group. */
    public static Boolean enableButton(IHandle handle) {
        return !new GroupToken(handle).isChildCorp();
    }

    /** "on" when that corp runs in business-centre mode, else "off". */
    public String getOtherValue(IHandle handle, String corpNo) {
        boolean on = OurInfoList.get(corpNo).map(item -> Boolean.TRUE.equals(item.getBusiCenterMode_())).orElse(false);
        return on ? "on" : "off";
    }
}
