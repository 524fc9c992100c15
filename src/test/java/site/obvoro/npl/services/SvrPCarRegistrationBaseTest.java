/*
 * Checks the car registry services through their service signs. append normalises and validates a
 * plate and creates a car. search reads cars by car number or plate and joins in the car type's
 * name. modify changes a car found by its plate. Calls go locally, remotely with a RemoteToken
 * from CORP2 acting on TestEnv.CORP, and through the JSON services path. The last test holds the
 * car's Redis lock to show that modify refuses while another holder has it.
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
import site.obvoro.npl.FplServices;
import site.obvoro.npl.TestEnv;
import site.obvoro.npl.entity.PCarRegistrationEntity;

/** Cars: SvrPCarRegistrationBaseAppend / Search / Modify through their signs, locally, remotely and by /services/. */
public class SvrPCarRegistrationBaseTest {
    private IHandle handle;

    @BeforeEach
    public void setUp() throws Exception {
        TestEnv.reset();
        handle = TestEnv.handle();
    }

    @Test
    public void addFindAndChangeACar() throws Exception {
        // A car type is created first so the car can reference its generated code_, which search
        // later resolves to the name in car_type__name.
        String type = FplServices.SvrCarType.append.callLocal(handle, DataRow.of("name_", "厢式货车"))
                .getDataOutElseThrow().getString("code_");
        // The plate " 闽a12345 " is stored trimmed and upper-cased as 闽A12345, and the car gets a
        // generated car_no_.
        DataSet added = FplServices.SvrPCarRegistrationBase.append.callLocal(handle, DataRow.of("car_num_", " 闽a12345 ",
                "car_type_", type)).getDataOutElseThrow();
        String carNo = added.getString("car_no_");
        assertFalse(carNo.isEmpty());
        assertEquals("闽A12345", added.getString("car_num_"));

        DataSet found = FplServices.SvrPCarRegistrationBase.search.callLocal(handle, DataRow.of("car_no_", carNo))
                .getDataOutElseThrow();
        assertEquals("闽A12345", found.getString("car_num_"));
        assertEquals("厢式货车", found.getString("car_type__name"));
        // A new car starts as 使用中.
        assertEquals(PCarRegistrationEntity.CarStatus.使用中.ordinal(), found.getInt("status_"));

        // Modify through the services path finds the car by car_num_ alone, without car_no_, and
        // sets status_ and remark_.
        String answer = TestEnv.service("SvrPCarRegistrationBaseModify", "{\"head\":{\"car_num_\":\"闽A12345\",\"status_\":"
                + PCarRegistrationEntity.CarStatus.已停用.ordinal() + ",\"remark_\":\"停用\"}}").getContentAsString();
        assertTrue(answer.contains("\"ok\":true"), answer);
        IHandle other = TestEnv.handle(TestEnv.CORP2, TestEnv.USER2);
        // The remote call from CORP2, with isResourceAuth true, reads TestEnv.CORP's car, while
        // the local call by CORP2 just below sees nothing.
        DataSet remote = FplServices.SvrPCarRegistrationBase.search.callRemote(new RemoteToken(other, TestEnv.CORP),
                DataRow.of("car_num_", "闽A12345", "isResourceAuth", true)).getDataOutElseThrow();
        assertEquals(PCarRegistrationEntity.CarStatus.已停用.ordinal(), remote.getInt("status_"));
        assertEquals("停用", remote.getString("remark_"));
        assertTrue(FplServices.SvrPCarRegistrationBase.search.callLocal(other, DataRow.of("car_num_", "闽A12345"))
                .getDataOutElseThrow().eof());
        // not_status_ excludes cars in that status, so the car just stopped is filtered out.
        assertTrue(FplServices.SvrPCarRegistrationBase.search.callLocal(handle, DataRow.of("car_num_", "闽A12345",
                "not_status_", PCarRegistrationEntity.CarStatus.已停用.ordinal())).getDataOutElseThrow().eof());
    }

    @Test
    public void appendAndModifyChecks() throws Exception {
        // Seeds the plate that the duplicate check below runs into.
        FplServices.SvrPCarRegistrationBase.append.callLocal(handle, DataRow.of("car_num_", "闽A12345")).getDataOutElseThrow();
        ServiceSign svr = FplServices.SvrPCarRegistrationBase.append.callLocal(handle, DataRow.of("car_num_", "闽A1234"));
        // 闽A1234 has seven characters; the message puts the accepted length at 7 or 8.
        assertEquals("车牌号长度必须是7位或8位", svr.message());
        svr = FplServices.SvrPCarRegistrationBase.append.callLocal(handle, DataRow.of("car_num_", "X A12345"));
        // The first character must be a province abbreviation, and the unknown one, X, is named in
        // the message.
        assertEquals("车牌号省份简称 X 有误，请核对车牌号并修改", svr.message());
        svr = FplServices.SvrPCarRegistrationBase.append.callLocal(handle, DataRow.of("car_num_", "闽a12345"));
        // The lower-case plate is normalised before the duplicate check, so it collides with
        // 闽A12345.
        assertEquals("100001 已存在车牌号为 闽A12345 的车辆", svr.message());

        svr = FplServices.SvrPCarRegistrationBase.modify.callLocal(handle, DataRow.of("car_num_", "闽B12345"));
        assertEquals("100001 没有车牌号为 闽B12345 的车辆", svr.message());
        // The lock uses the group key built for this handle and the plate as its key. modify is
        // refused while the lock is held, so it locks on this same pair. Try-with-resources
        // releases the lock when the block ends.
        try (Locker lock = new Locker(PCarRegistrationEntity.buildGroupKey(handle), "闽A12345")) {
            // A wait of 0 makes the request return at once, and the holder name 测试 appears in
            // modify's refusal.
            assertTrue(lock.requestLock("测试", 0));
            svr = FplServices.SvrPCarRegistrationBase.modify.callLocal(handle, DataRow.of("car_num_", "闽A12345"));
            assertTrue(svr.message().contains("正在被 测试"), svr.message());
        }
    }
}
