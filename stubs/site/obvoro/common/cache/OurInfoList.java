// Stand-in for the platform's corp-info cache: reads table our_info on each call.
package site.obvoro.common.cache;

import java.util.List;
import java.util.Optional;

import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.core.WorkingException;

public class OurInfoList {

    public static OurInfoList build() {
        return new OurInfoList();
    }

    /** Whether the corp may add and import records (our_info.Permit_). */
    public boolean isPermit(String corpNo) {
        return get(corpNo).map(item -> Boolean.TRUE.equals(item.getPermit_())).orElse(false);
    }

    public static Optional<OurInfoEntity> get(String corpNo) {
        if (corpNo == null || corpNo.isEmpty())
            return Optional.empty();
        List<OurInfoEntity> items = PlatformDb.query("select * from our_info where CorpNo_=?", rs -> {
            OurInfoEntity item = new OurInfoEntity();
            item.setCorpNo_(rs.getString("CorpNo_"));
            item.setShortName_(rs.getString("ShortName_"));
            item.setName_(rs.getString("Name_"));
            item.setStatus_(rs.getInt("Status_"));
            item.setIsGroup_(rs.getBoolean("IsGroup_"));
            item.setGroupCorpNo_(rs.getString("GroupCorpNo_"));
            item.setBusiCenterMode_(rs.getBoolean("BusiCenterMode_"));
            item.setIndustry_(rs.getString("Industry_"));
            item.setPermit_(rs.getBoolean("Permit_"));
            item.setContact_(rs.getString("Contact_"));
            item.setTel_(rs.getString("Tel_"));
            return item;
        }, corpNo);
        return items.stream().findFirst();
    }

    /** The corp's short name; the corp number itself when the corp is unknown. */
    public static String getShortName(String corpNo) {
        return get(corpNo).map(OurInfoEntity::getShortName_).orElse(corpNo == null ? "" : corpNo);
    }

    /** The corp's full name; the corp number itself when the corp is unknown. */
    public static String getName(String corpNo) {
        return get(corpNo).map(OurInfoEntity::getName_).orElse(corpNo == null ? "" : corpNo);
    }

    /** Rejects a corp number that has no our_info row. */
    public static void validate(String corpNo) throws WorkingException {
        if (get(corpNo).isEmpty())
            throw new WorkingException(String.format("帐套 %s 不存在", corpNo));
    }
}
