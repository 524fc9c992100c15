package site.obvoro.npl.utils;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;

import site.obvoro.npl.entity.DriverInfoEntity;

/**
 * 司机资料工具
 */
public class DriverInfoUtils {

    /**
     * Builds an 18-character temporary identity card number ("LS" + yyyyMMdd + 8 random digits)
     * that no driver of the corp uses yet; "" when none was found in 10 tries.
     */
    public static String createTemporaryIdentityCard(IHandle handle) {
        for (int i = 0; i < 10; i++) {
            String card = "LS" + new Datetime().format("yyyyMMdd") + Utils.getNumRandom(8);
            boolean used = EntityOne.open(handle, DriverInfoEntity.class, where -> where.eq("identity_card_", card))
                    .isPresent();
            if (!used) {
                return card;
            }
        }
        return "";
    }
}
