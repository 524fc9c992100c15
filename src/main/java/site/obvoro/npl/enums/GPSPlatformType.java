/*
 * Lists GPS platforms, each with a usage status and a display short name, and offers filtered
 * views of them for selection. The constructors default the status to 使用中 and the short name to
 * the constant's own name. The static helpers stream values() in declaration order and filter by
 * status, by 其他, or by 尚未对接.
 */
package site.obvoro.npl.enums;

import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.UsedEnum;
import cn.cerc.mis.core.LastModified;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@LastModified(name = "王小明", date = "2023-11-10")
public enum GPSPlatformType {

    尚未对接(UsedEnum.未使用),

    创想开放平台("创想平台"),

    小象智云平台("小象平台"),

    其他,

    手机APP(UsedEnum.未使用, "手机GPS"),

    呈链平台(UsedEnum.未使用, "呈链平台"),

    智运开放平台(UsedEnum.已停用),

    ;

    /**
     * 使用状态
     */
    private UsedEnum status;

    /**
     * 展示名称，如果没有提供简称，会默认赋予类型名称
     */
    private String shortName;

    GPSPlatformType() {
        this(UsedEnum.使用中, "");
    }

    GPSPlatformType(UsedEnum status) {
        this(status, "");
    }

    GPSPlatformType(UsedEnum status, String shortName) {
        this.status = status;
        // An empty short name falls back to name(), so 其他 and 智运开放平台 show their own names.
        if (Utils.isEmpty(shortName))
            shortName = this.name();
        this.shortName = shortName;
    }

    GPSPlatformType(String shortName) {
        this(UsedEnum.使用中, shortName);
    }

    /**
     * 通过GPS类型枚举的name属性获取类型
     * @param name 枚举名称
     * @return GPSPlatformType
     */
    public static GPSPlatformType getType(String name) {
        // Unknown or null names give 其他, never null.
        return Stream.of(GPSPlatformType.values()).filter(t -> t.name().equals(name)).findFirst().orElse(其他);
    }

    /**
     * 获取使用中的GPS类型哈希表，去掉其他
     * @return Map<String, String>
     */
    public static Map<String, String> getOptionNoOther() {
        // Keys and values are both name(), and LinkedHashMap keeps declaration order, so the
        // current constants yield only 创想开放平台 and 小象智云平台.
        return Stream.of(GPSPlatformType.values()).filter(item -> item != 其他 && item.status == UsedEnum.使用中)
                .collect(Collectors.toMap(GPSPlatformType::name, GPSPlatformType::name, (o1,o2)->o1,LinkedHashMap::new));
    }

    /**
     * 获取使用中的GPS类型哈希表
     * @return Map<String, String>
     */
    public static Map<String, String> getOption() {
        // The same filter without the 其他 exclusion; 其他 is 使用中 by default, so it follows 小象智云平台.
        return Stream.of(GPSPlatformType.values()).filter(item -> item.status == UsedEnum.使用中)
                .collect(Collectors.toMap(t -> t.name(), t -> t.name(), (o1,o2)->o1,LinkedHashMap::new));
    }

    /**
     * 查询能选择的平台（去掉其他，尚未对接，已停用）
     */
    public static List<GPSPlatformType> getSelectPlatform(){
        // Unlike the option maps, 未使用 entries are kept: currently 创想开放平台, 小象智云平台, 手机APP and 呈链平台.
        return Stream.of(GPSPlatformType.values()).filter(item -> item != 其他 && item != 尚未对接)
                .filter(item -> item.status != UsedEnum.已停用)
                .collect(Collectors.toList());
    }

    public String getShortName() {
        return shortName;
    }

}
