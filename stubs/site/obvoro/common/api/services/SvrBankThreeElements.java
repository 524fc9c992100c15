// Stand-in for the outside bank three-element check (holder name, bank card, ID card): checks their form only.
package site.obvoro.common.api.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The bank's own check can't be had here. This stand-in passes a triple only when the name is
 * given, the ID card number carries a valid check digit and the card number passes the Luhn check.
 */
@Component("SvrBankThreeElements")
@Scope("prototype")
public class SvrBankThreeElements implements IService {

    public DataSet execute(IHandle handle, DataRow headIn) {
        String msg;
        if (headIn.getString("name_").trim().length() < 2)
            msg = "持卡人姓名不正确";
        else if (!IdentityCard.isValid(headIn.getString("identity_card_").trim()))
            msg = "身份证号不正确";
        else if (!luhn(headIn.getString("bank_card_").trim()))
            msg = "银行卡号不正确";
        else
            msg = "";
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("pass_", msg.isEmpty()).setValue("msg_", msg.isEmpty() ? "一致" : msg);
        return dataOut.setOk();
    }

    static boolean luhn(String card) {
        if (!card.matches("\\d{12,19}"))
            return false;
        int sum = 0;
        for (int i = 0; i < card.length(); i++) {
            int d = card.charAt(card.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d *= 2;
                if (d > 9)
                    d -= 9;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }
}
