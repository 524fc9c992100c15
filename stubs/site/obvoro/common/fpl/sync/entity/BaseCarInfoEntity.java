// Stand-in for the fleet platform's base car record: the car enums shared with the platform.
package site.obvoro.common.fpl.sync.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class BaseCarInfoEntity {

    /** 车辆结构 (stored as ordinal in p_car_registration.vehicle_fabric_) */
    public enum VehicleFabric {
        普通车辆, 货车头, 挂车厢
    }

    /** 车牌颜色, with the plate-colour codes of the road-transport standard */
    public enum ColorCode {
        蓝色(1), 黄色(2), 黑色(3), 白色(4), 绿色(5), 黄绿色(93), 其他(9);

        private final int code;

        ColorCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /** code -> name, in declaration order (select options). */
        public static Map<String, String> getCodeMap() {
            Map<String, String> map = new LinkedHashMap<>();
            for (ColorCode item : values())
                map.put(String.valueOf(item.code), item.name());
            return map;
        }

        /** name -> code as text. */
        public static Map<String, String> getCodeByNameMap() {
            Map<String, String> map = new LinkedHashMap<>();
            for (ColorCode item : values())
                map.put(item.name(), String.valueOf(item.code));
            return map;
        }
    }

    /** 车辆状态 (stored as ordinal in p_car_registration.status_) */
    public enum CarStatus {
        未使用, 待审核, 使用中, 已拒绝, 已停用
    }
}
