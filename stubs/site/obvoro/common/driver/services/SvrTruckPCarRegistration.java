// Stand-in for the driver platform's SvrTruckPCarRegistration: adds a car synced from another corp to the corp the call runs as.
package site.obvoro.common.driver.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The platform runs this same application: the car head (the application's car-append head plus
 * old_corp_no_ and corp_no_ of the upstream corp) is handed to the application's own car append,
 * which inserts it into p_car_registration of this corp. Its failure is this call's failure.
 */
@Component("SvrTruckPCarRegistration")
@Scope("prototype")
public class SvrTruckPCarRegistration implements IService {
    private static final ServiceSign CAR_APPEND = new ServiceSign("SvrPCarRegistrationBaseAppend");

    @DataValidate(value = "car_num_", name = "车牌号")
    public DataSet append(IHandle handle, DataRow headIn) {
        DataRow carHead = new DataRow().copyValues(headIn);
        // the copy is not synced on from the platform
        carHead.setValue("enableSync", false);
        return CAR_APPEND.callLocal(handle, carHead).dataOut();
    }
}
