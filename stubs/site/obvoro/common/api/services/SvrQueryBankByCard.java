// Stand-in for the outside bank-branch lookup by card number, province and city: no bank directory can be had here.
package site.obvoro.common.api.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Without the bank's branch directory no branch is found: the answer holds no row, so the caller keeps
 * the branch (bank_gateways_) and branch number (bank_cnaps_) the user entered.
 */
@Component("SvrQueryBankByCard")
@Scope("prototype")
public class SvrQueryBankByCard implements IService {

    @DataValidate(value = "bank_card_", name = "银行卡号")
    public DataSet execute(IHandle handle, DataRow headIn) {
        return new DataSet().setOk();
    }
}
