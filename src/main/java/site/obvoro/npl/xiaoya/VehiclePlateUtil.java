/*
 * Validates and tidies vehicle plate strings. verify checks a whole plate against a
 * province-prefix pattern, and checkPlateNumber strips punctuation and caps the length.
 * isMacthArea1 tests for any region abbreviation, and checkArea1 rewrites the first character to 闽
 * when a door-radical character appears. The two lookup sets are filled once in static
 * initializers.
 */
package site.obvoro.npl.xiaoya;

import cn.cerc.db.core.Utils;

import java.util.HashSet;

public class VehiclePlateUtil {

    /**
     * 车牌校验
     * 
     * @param plateNumber 车牌号
     * @return true.合法;false.不合法;
     */
    public static boolean verify(String plateNumber) {
        // The whole string must match: one of the 31 listed abbreviations followed by 6 or 7 ASCII
        // letters or digits, so 7 or 8 characters in total. For example, 京A12345 passes and 京A1234
        // fails. Lower-case letters also pass, and a null argument throws NullPointerException.
        String regex = "^[京津冀晋蒙辽吉黑沪苏浙皖闽赣鲁豫鄂湘粤桂琼川贵云渝藏陕甘青宁新]{1}[0-9a-zA-Z]{6,7}$";
        if (plateNumber.matches(regex)) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * 车号处理
     * @param carNum 车号
     * @return 处理结果，最多保留7位
     */
    public static String checkPlateNumber(String carNum) {
    	if(Utils.isEmpty(carNum))
    		return "";

    	//去除非汉字/字母/数字字符
        String regex = "[^\\p{IsHan}\\p{IsLatin}\\d]";
        String str = carNum.replaceAll(regex, "");
        if (str.length() <= 7) {
        	return str;
        }
        // Longer results keep their first 7 characters, so an 8-character plate loses its last
        // character.
        str = str.substring(0, 7);
        return str;
        
    }

    /**
     * Region abbreviations used by isMacthArea1. Unlike the pattern in verify, the set also
     * includes 港, 澳 and 台.
     */
    private static final HashSet<String> set = new HashSet<>();
    static {
        set.add("京");set.add("港");set.add("澳");set.add("台");set.add("津");set.add("沪");set.add("渝");
        set.add("冀");set.add("豫");set.add("云");set.add("辽");set.add("黑");set.add("湘");set.add("皖");
        set.add("鲁");set.add("新");set.add("苏");set.add("浙");set.add("赣");set.add("鄂");set.add("桂");
        set.add("甘");set.add("晋");set.add("蒙");set.add("陕");set.add("吉");set.add("闽");set.add("贵");
        set.add("粤");set.add("青");set.add("藏");set.add("川");set.add("宁");set.add("琼");
    }
    
    /**
     * 判断车号是否包含省份简称
     * @param plateNumber 车号
     * @return 包含任一省份简称则为true
     */
    public static boolean isMacthArea1(String plateNumber) {
    	// An abbreviation matches anywhere in the string, not only at the front; a null argument
    	// throws NullPointerException.
    	return set.stream().anyMatch(plateNumber::contains);
    }
    
    
    // 易被误识别为“闽”的门字旁汉字
    private static final HashSet<String> list = new HashSet<>();
    static {
    	list.add("问");
    	list.add("闪");
    	list.add("闻");
    	list.add("间");
    	list.add("闲");
    	list.add("闷");
    	list.add("闭");
    	list.add("闯");
    	list.add("闹");
    	list.add("阔");
    	list.add("阎");
    	list.add("阑");
    	list.add("闸");
    	list.add("阙");
    	list.add("阅");
    	list.add("闰");
    	list.add("阁");
    	list.add("阕");
    	list.add("闼");
    	list.add("闵");
    	list.add("闾");
    	list.add("阏");
    	list.add("阍");
    	list.add("闫");
    	list.add("阖");
    	list.add("阚");
    	list.add("阈");
    	list.add("闩");
    	list.add("阐");
    	list.add("阆");
    	list.add("闳");
    	list.add("阗");
    	list.add("阄");
    	list.add("阋");
    	list.add("闺");
    	list.add("阀");
    	list.add("阉");
    	list.add("阊");
    	list.add("阇");
    	list.add("闱");
    	list.add("闿");
    	list.add("阃");
    	list.add("阂");
    	list.add("闬");
    	list.add("阌");
    	list.add("闶");
    	list.add("阘");
    	list.add("阓");
    	list.add("阒");
    	list.add("䦷");
    	list.add("䦶");
    	list.add("门");
    }
    
    /**
     * 车号含门字旁汉字时，将首字符替换为“闽”
     * @param plateNumber 车牌号码
     * @return 处理后的车牌号码
     */
    public static String checkArea1(String plateNumber) {
    	if(Utils.isEmpty(plateNumber))
    		return "";

    	// The match may be at any position, but only the first character is replaced, so "京A闪345"
    	// becomes "闽A闪345". 闽 itself is not in the set.
    	boolean isMatch = list.stream().anyMatch(plateNumber::contains);
    	if (isMatch) {
    		// Trimming happens only on this branch. The trimmed string cannot be empty because it
    		// still holds the matched character, so setCharAt(0) is in range.
    		StringBuffer buffer = new StringBuffer(plateNumber.trim());
    		buffer.setCharAt(0, '闽');
    		plateNumber = buffer.toString();
    	}
    	return plateNumber;
    
    }

}
