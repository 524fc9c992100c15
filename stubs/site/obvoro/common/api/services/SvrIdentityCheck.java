// Stand-in for the outside identity check (name and ID card number): checks their form only.
package site.obvoro.common.api.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The public-security register can't be had here. This stand-in passes a pair only when the name is
 * given and the ID card number carries a valid check digit; otherwise it fails with the reason.
 */
@Component("SvrIdentityCheck")
@Scope("prototype")
public class SvrIdentityCheck implements IService {

    public DataSet execute(IHandle handle, DataRow headIn) {
        String name = headIn.getString("name_").trim();
        String card = headIn.getString("identity_card_").trim();
        if (name.length() < 2)
            return new DataSet().setError().setMessage(String.format("身份验证失败：姓名【%s】不正确", name));
        if (!IdentityCard.isValid(card))
            return new DataSet().setError().setMessage(String.format("身份验证失败：%s 的身份证号【%s】不正确", name, card));
        return new DataSet().setOk();
    }
}
