/*
 * Checks a cardholder, card and ID triple and records each outcome under the MD5 of the joined
 * values. pass first asks BankThreeElementsCode.verifySucced for an earlier result; only when that
 * returns null does it call the local check service, logging a failure and then throwing, or
 * logging a success with a 1 or 0 flag that it then returns.
 */
package site.obvoro.npl.utils;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.MD5;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;

import site.obvoro.npl.enums.BankThreeElementsCode;

/**
 * 银行卡三要素（持卡人姓名、银行卡号、身份证号）校验，结果记入 bank_three_elements_log，
 * 已有成功执行的记录时不再调用外部接口
 */
public class BankThreeElements {
    /** 外部接口：银行卡三要素校验 */
    private static final ServiceSign check = new ServiceSign("SvrBankThreeElements.execute");

    public static boolean pass(IHandle handle, String cardHolder, String bankCard, String idCard) throws Exception {
        // The values are joined with | before hashing, so the logs are keyed on the digest rather
        // than on the raw card and ID numbers.
        String information = MD5.get(String.join("|", cardHolder, bankCard, idCard));
        Boolean verified = BankThreeElementsCode.verifySucced(handle, information);
        if (verified != null) {
            return verified;
        }
        ServiceSign svr = check.callLocal(handle,
                DataRow.of("name_", cardHolder, "bank_card_", bankCard, "identity_card_", idCard));
        if (svr.isFail()) {
            BankThreeElementsCode.执行失败.append(handle, information, svr.message(), "");
            throw new DataValidateException(svr.message());
        }
        // pass_ is saved as "1" or "0" in the success log, and the return value is read back from
        // that string.
        String data = svr.dataOut().head().getBoolean("pass_") ? "1" : "0";
        BankThreeElementsCode.执行成功.append(handle, information, svr.dataOut().head().getString("msg_"), data);
        return "1".equals(data);
    }
}
