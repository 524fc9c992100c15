/*
 * Drives SvrDriverInfoBase's append, search and modify through FplServices signs. Calls run
 * locally on the CORP handle, remotely through a RemoteToken built from CORP2's handle, and once
 * as a raw JSON post through TestEnv.service. The append helper wraps callLocal and throws unless
 * the service succeeds, so tests use it only for inputs expected to pass. The tests cover input
 * cleaning and length limits, refusals of duplicate phone and ID card, the per-driver lock on
 * modify, and how attachments and licence dates decide both the status and
 * SvrLicenseValidityCheck's isAuth.
 */
package site.obvoro.npl.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.client.ServiceSign;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.fpl.sync.enums.DriverStatus;
import site.obvoro.npl.FplServices;
import site.obvoro.npl.TestEnv;
import site.obvoro.npl.entity.DriverInfoEntity;

/** Drivers: SvrDriverInfoAppend / Search / Modify through their signs, locally, remotely and by /services/. */
public class SvrDriverInfoBaseTest {
    /**
     * Handle for the default TestEnv corp, taken after reset in setUp.
     */
    private IHandle handle;

    @BeforeEach
    public void setUp() throws Exception {
        TestEnv.reset();
        handle = TestEnv.handle();
    }

    private DataSet append(Object... pairs) throws Exception {
        return FplServices.SvrDriverInfoBase.append.callLocal(handle, DataRow.of(pairs)).getDataOutElseThrow();
    }

    @Test
    public void addFindAndChangeADriver() throws Exception {
        // Name and phone carry spaces. The search by 13800138000 and the name read back later show
        // that both are trimmed and the phone's inner spaces removed.
        DataSet added = append("name_", " 王五 ", "phone_num_", "138 0013 8000", "identity_card_", "350102199001011234");
        String userCode = added.getString("driver_user_code_");
        assertFalse(userCode.isEmpty());
        assertFalse(added.getString("driver_no_").isEmpty());
        // A new driver starts as 未认证 even when its ID card is supplied.
        assertEquals(DriverStatus.未认证.ordinal(), added.getInt("status_"));

        DataSet found = FplServices.SvrDriverInfoBase.search.callLocal(handle, DataRow.of("phone_num_", "13800138000"))
                .getDataOutElseThrow();
        assertEquals("王五", found.getString("name_"));
        // search_text_ matches part of the name: 王 finds 王五.
        assertEquals(1, FplServices.SvrDriverInfoBase.search.callLocal(handle, DataRow.of("search_text_", "王"))
                .getDataOutElseThrow().size());

        DataSet rows = new DataSet();
        // modify takes rows keyed by driver_user_code_. This row only turns enable_designated_ on.
        rows.append().setValue("driver_user_code_", userCode).setValue("enable_designated_", true);
        assertTrue(FplServices.SvrDriverInfoBase.modify.callLocal(handle, rows).isOk());
        // a change that leaves the designated payee out keeps it
        rows = new DataSet();
        rows.append().setValue("driver_user_code_", userCode).setValue("name_", "王六").setValue("remark_", "改名");
        assertTrue(FplServices.SvrDriverInfoBase.modify.callLocal(handle, rows).isOk());
        // another corp reads it through RemoteToken, and finds nothing of its own
        IHandle other = TestEnv.handle(TestEnv.CORP2, TestEnv.USER2);
        // The remote read sees all three changes: the later name and remark, and the earlier
        // enable_designated_.
        DataSet remote = FplServices.SvrDriverInfoBase.search
                .callRemote(new RemoteToken(other, TestEnv.CORP), DataRow.of("driver_user_code_", userCode))
                .getDataOutElseThrow();
        assertEquals("王六", remote.getString("name_"));
        assertEquals("改名", remote.getString("remark_"));
        assertTrue(remote.getBoolean("enable_designated_"));
        assertTrue(FplServices.SvrDriverInfoBase.search.callLocal(other, DataRow.of("driver_user_code_", userCode))
                .getDataOutElseThrow().eof());
    }

    @Test
    public void appendAndModifyChecks() throws Exception {
        String userCode = append("name_", "王五", "phone_num_", "13800138000", "identity_card_", "350102199001011234")
                .getString("driver_user_code_");
        ServiceSign svr = FplServices.SvrDriverInfoBase.append.callLocal(handle, DataRow.of("name_", "", "phone_num_", "1"));
        assertEquals("姓名不允许为空", svr.message());
        // Length limits apply to both fields: a 12-digit phone and a 19-character ID card are each
        // refused.
        svr = FplServices.SvrDriverInfoBase.append.callLocal(handle, DataRow.of("name_", "甲", "phone_num_", "138001380001"));
        assertEquals("手机号不允许超过11位", svr.message());
        svr = FplServices.SvrDriverInfoBase.append.callLocal(handle, DataRow.of("name_", "甲", "phone_num_", "13900000000",
                "identity_card_", "3501021990010112345"));
        assertEquals("司机身份证号不允许超过18位", svr.message());
        // Duplicates within the corp are refused by phone and by ID card. The message names the
        // corp (100001) and the existing driver.
        svr = FplServices.SvrDriverInfoBase.append.callLocal(handle, DataRow.of("name_", "甲", "phone_num_", "13800138000"));
        assertEquals("保存失败,当前账套 100001 已存在联系方式为：13800138000 的司机 王五！", svr.message());
        svr = FplServices.SvrDriverInfoBase.append.callLocal(handle, DataRow.of("name_", "甲", "phone_num_", "13900000000",
                "identity_card_", "350102199001011234"));
        assertEquals("保存失败,当前账套 100001 已存在身份证号为：350102199001011234 的司机 王五！", svr.message());

        DataSet rows = new DataSet();
        rows.append().setValue("name_", "无代码");
        // A row without driver_user_code_ is refused, and an unknown code is reported together
        // with the corp.
        assertEquals("司机用户代码不允许为空", FplServices.SvrDriverInfoBase.modify.callLocal(handle, rows).message());
        rows.setValue("driver_user_code_", "nobody");
        assertEquals("未查找到账套 100001 下 code为 nobody 的司机", FplServices.SvrDriverInfoBase.modify.callLocal(handle, rows).message());
        rows.setValue("driver_user_code_", userCode).setValue("phone_num_", "1380013800099");
        // modify applies the same 11-character phone limit as append.
        assertEquals("手机号不允许超过11位", FplServices.SvrDriverInfoBase.modify.callLocal(handle, rows).message());
        // a driver being changed elsewhere is refused while the lock is held
        rows.setValue("phone_num_", "13700000000");
        // The lock is taken on the group key built from the handle and the driver's user code,
        // with holder 测试 and no wait. While it is held, modify reports that holder. Once the try
        // block releases it, the same modify succeeds.
        try (Locker lock = new Locker(DriverInfoEntity.buildGroupKey(handle), userCode)) {
            assertTrue(lock.requestLock("测试", 0));
            assertTrue(FplServices.SvrDriverInfoBase.modify.callLocal(handle, rows).message().contains("正在被 测试"));
        }
        assertTrue(FplServices.SvrDriverInfoBase.modify.callLocal(handle, rows).isOk());
    }

    @Test
    public void completeLicencesMakeTheNewDriverAuthenticated() throws Exception {
        // The JSON head carries an ID card and an A2 driving licence, both with start and end
        // dates running until 2040.
        String json = "{\"head\":{\"name_\":\"赵六\",\"phone_num_\":\"13600000000\",\"driver_no_\":\"D9\","
                + "\"identity_card_\":\"350102199001011234\",\"start_time_\":\"2020-01-01\",\"end_time_\":\"2040-01-01\","
                + "\"patente_name_\":\"赵六\",\"patente_no_\":\"350102199001011234\",\"license_type_\":\"A2\","
                + "\"license_start_time_\":\"2020-01-01\",\"license_end_time_\":\"2040-01-01\"}}";
        // D9 gets three attachments with obj_type_ 0, 1 and 2, all with status 0.
        TestEnv.sql("insert into p_accessory (corp_no_, obj_code_, type_, obj_type_, status_) values "
                + "('%1$s','D9','0','0',0), ('%1$s','D9','0','1',0), ('%1$s','D9','0','2',0)", TestEnv.CORP);
        // The JSON is posted as a raw service call, and the answer text is checked for ok true.
        String answer = TestEnv.service("SvrDriverInfoAppend", json).getContentAsString();
        assertTrue(answer.contains("\"ok\":true"), answer);
        DataRow found = FplServices.SvrDriverInfoBase.search.callLocal(handle, DataRow.of("driver_no_", "D9"))
                .getDataOutElseThrow().current();
        // With full licence data and these attachments, the new driver is 已认证 as soon as it is
        // saved.
        assertEquals(DriverStatus.已认证.ordinal(), found.getInt("status_"));
        // without the back of the ID card, or with an expired licence, the check fails
        DataRow check = DataRow.of("driver_user_code_", found.getString("driver_user_code_"));
        // Setting status_ 1 on the obj_type_ 1 attachment makes the check fail.
        TestEnv.sql("update p_accessory set status_=1 where obj_type_='1'");
        assertFalse(FplServices.SvrLicenseValidityCheck.enclosureValidity.callLocal(handle, check)
                .getDataOutElseThrow().getBoolean("isAuth"));
        // Putting every attachment back to status 0 restores isAuth.
        TestEnv.sql("update p_accessory set status_=0");
        assertTrue(FplServices.SvrLicenseValidityCheck.enclosureValidity.callLocal(handle, check)
                .getDataOutElseThrow().getBoolean("isAuth"));
        DataSet rows = new DataSet();
        // copyValues brings driver_user_code_ into the modify row, which then sets a licence end
        // date that has already passed.
        rows.append().current().copyValues(check).setValue("license_end_time_", "2021-01-01");
        FplServices.SvrDriverInfoBase.modify.callLocal(handle, rows).getDataOutElseThrow();
        assertFalse(FplServices.SvrLicenseValidityCheck.enclosureValidity.callLocal(handle, check)
                .getDataOutElseThrow().getBoolean("isAuth"));
    }
}
