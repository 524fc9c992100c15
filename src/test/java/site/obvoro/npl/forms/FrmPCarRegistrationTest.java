/*
 * Runs the car register through its pages and services as a browser would. The tests cover adding
 * cars through the append2 page and its JSON save, list tabs and search, the detail page, licence
 * and ownership edits, group ownership and difference export, both Excel imports with their result
 * exports, per-company totals and the plugin-only pages. addCar scrapes the generated car number
 * and default energy type from the add page and posts them with any extra fields to
 * SvrPCarRegistration.append2. insertCar and group write rows directly, and xls builds an import
 * workbook under the fixed header. car, count and sheet read the results back.
 */
package site.obvoro.npl.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import site.obvoro.npl.TestEnv;

/** The cars list, add, detail, licence and other-data edits, imports and exports, as a browser runs them. */
public class FrmPCarRegistrationTest {
    /**
     * The group corp and its user that group() creates, used with pageAs and TestEnv.handle.
     */
    private static final String GROUP = "100009";
    private static final String GROUP_USER = "10000901";
    /**
     * Header row of an import sheet, 30 columns in order. importRowByRow fills them by index: 0
     * fleet, 1 plate, 5 structure, 18 operation type, 19 GPS platform, 22 acquisition and 27
     * model.
     */
    private static final String[] IMPORT_COLUMNS = { "车队名称*", "车牌号*", "车牌颜色", "道路运输证字号", "车辆类型", "车辆结构",
            "所有人", "使用性质", "发证机关", "注册日期", "发证日期", "车辆能源类型", "核定载重", "总质量", "车长", "车高", "车宽",
            "车辆颜色", "经营类型", "所属GPS平台", "绑定司机姓名", "联系电话", "购置信息", "车辆品牌", "发动机编号", "强制报费时间",
            "装备质量", "品牌型号", "核发机关", "闽卡通号" };

    @BeforeEach
    public void setUp() throws Exception {
        TestEnv.reset();
        // A diesel category under 1002. A new car saved without an explicit energy type is
        // expected to get code 10020001, so the tests need this row.
        TestEnv.sql("insert into category (corp_no_, code_, name_, parent_code_) values ('000000', '10020001', '柴油', '1002')");
    }

    /** The add page, then its save as the page's script posts it: the answer of SvrPCarRegistration.append2. */
    private static JsonObject addCar(String carNum, String... fields) throws Exception {
        // Loading the add page first is what yields the car number embedded in its batchSave call.
        String html = TestEnv.page("FrmPCarRegistration.append2").getContentAsString();
        JsonObject head = new JsonObject();
        head.addProperty("isAppend", "1");
        // Captures the digits between the escaped quotes of batchSave(...), for example
        // batchSave(&quot;123&quot;) gives "123".
        head.addProperty("car_no_", find(html, "batchSave\\(&quot;(\\d+)&quot;\\)"));
        head.addProperty("car_num_", carNum);
        head.addProperty("vehicle_fabric_", "0");
        // \w* also matches an empty value, so a page without a default still gives "".
        head.addProperty("car_energy_type_", find(html, "id=\"car_energy_type_\" name=\"car_energy_type_\" value=\"(\\w*)\""));
        // fields are name and value pairs. Because the loop requires i + 1 < length, a trailing
        // name without a value is ignored.
        for (int i = 0; i + 1 < fields.length; i += 2) {
            head.addProperty(fields[i], fields[i + 1]);
        }
        return save("SvrPCarRegistration.append2", head);
    }

    private static JsonObject save(String service, JsonObject head) throws Exception {
        JsonObject dataIn = new JsonObject();
        dataIn.add("head", head);
        // Wraps the head as {"head": ...}, posts it through TestEnv.service and parses the JSON
        // answer. Callers read ok, message and records from it.
        return JsonParser.parseString(TestEnv.service(service, dataIn.toString()).getContentAsString()).getAsJsonObject();
    }

    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        // A missing pattern fails the test and reports the regex, instead of letting group(1)
        // throw.
        assertTrue(m.find(), regex);
        return m.group(1);
    }

    private static DataRow car(String carNum) {
        return car(TestEnv.CORP, carNum);
    }

    /**
     * Returns the first row for that corp and plate, or null when there is none.
     */
    private static DataRow car(String corp, String carNum) {
        MysqlQuery query = new MysqlQuery(TestEnv.handle());
        query.add("select * from p_car_registration where corp_no_='%s' and car_num_='%s'", corp, carNum);
        query.openReadonly();
        return query.eof() ? null : query.current();
    }

    private static int count(String sql) {
        MysqlQuery query = new MysqlQuery(TestEnv.handle());
        query.add(sql);
        query.openReadonly();
        return query.size();
    }

    /**
     * Writes a car with vehicle_fabric_ 1 and fixed values for the other required columns. Only
     * the status and the affiliated type vary between callers.
     */
    private static void insertCar(String corp, String carNo, String carNum, int status, int affiliated) throws Exception {
        TestEnv.sql("insert into p_car_registration (corp_no_, car_no_, car_num_, vehicle_fabric_, status_, affiliated_type_,"
                + " acquisition_status_, approved_load_, sort_, load_status_, trans_lic_years_, car_type_)"
                + " values ('%s', '%s', '%s', 1, %d, %d, 3, 10, 0, 0, 4, '')", corp, carNo, carNum, status, affiliated);
    }

    /** A group 100009 (business centre) with the sub-corps 100001 and 100002. */
    private static void group() throws Exception {
        // The group points GroupCorpNo_ at itself and has BusiCenterMode_ on. The two test corps
        // are then linked to it, and a user is added so the group can sign in.
        TestEnv.sql("insert into our_info (CorpNo_, ShortName_, Name_, IsGroup_, BusiCenterMode_, GroupCorpNo_) "
                + "values ('%s', '集团', '集团有限公司', 1, 1, '%s')", GROUP, GROUP);
        TestEnv.sql("update our_info set GroupCorpNo_='%s' where CorpNo_ in ('%s', '%s')", GROUP, TestEnv.CORP, TestEnv.CORP2);
        TestEnv.sql("insert into s_userinfo (CorpNo_, Code_, Name_) values ('%s', '%s', '王五')", GROUP, GROUP_USER);
    }

    /**
     * Puts the header in row 0 and the data from row 1 on. A short row simply leaves its trailing
     * cells empty.
     */
    private static byte[] xls(String[]... rows) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WritableWorkbook workbook = Workbook.createWorkbook(out);
        WritableSheet sheet = workbook.createSheet("Sheet1", 0);
        for (int col = 0; col < IMPORT_COLUMNS.length; col++) {
            sheet.addCell(new Label(col, 0, IMPORT_COLUMNS[col]));
        }
        for (int row = 0; row < rows.length; row++) {
            for (int col = 0; col < rows[row].length; col++) {
                sheet.addCell(new Label(col, row + 1, rows[row][col]));
            }
        }
        // jxl keeps cells in memory until write, and the stream is read only after close.
        workbook.write();
        workbook.close();
        return out.toByteArray();
    }

    private static Sheet sheet(MockHttpServletResponse resp) throws Exception {
        // Checks the Excel content type first, so an HTML error page fails here instead of inside
        // the workbook parser.
        assertTrue(resp.getContentType().startsWith("application/vnd.ms-excel"));
        return Workbook.getWorkbook(new ByteArrayInputStream(resp.getContentAsByteArray())).getSheet(0);
    }

    @Test
    public void listTabsSearchAndCount() throws Exception {
        assertTrue(addCar("闽A12345", "plate_name_", "张三").get("ok").getAsBoolean());
        // Status 4 is the one the stopped tab lists, so the in-use count below stays at 1.
        insertCar(TestEnv.CORP, "C2", "闽A54321", 4, 0);
        String html = TestEnv.page("FrmPCarRegistration").getContentAsString();
        assertTrue(html.contains("闽A12345") && html.contains("闽A54321"));
        assertTrue(html.contains("车辆数量(未停用) <strong>1</strong>"));
        // 已停用 lists only the stopped car, 挂靠 (a new car's type) only the other
        html = TestEnv.page("FrmPCarRegistration", "tabs", "4", "submit", "search").getContentAsString();
        assertTrue(html.contains("闽A54321") && !html.contains("闽A12345"));
        html = TestEnv.page("FrmPCarRegistration", "tabs", "1", "submit", "search").getContentAsString();
        assertTrue(html.contains("闽A12345") && !html.contains("闽A54321"));
        // With an empty tab, the search text finds the car by the plate_name_ that addCar set.
        html = TestEnv.page("FrmPCarRegistration", "tabs", "", "search_text_", "张三", "submit", "search")
                .getContentAsString();
        assertTrue(html.contains("闽A12345") && !html.contains("闽A54321"));
    }

    @Test
    public void exportList() throws Exception {
        addCar("闽A12345");
        String html = TestEnv.page("FrmPCarRegistration").getContentAsString();
        // The export link is taken from the list page with &amp; unescaped, so it carries the
        // list's own parameters.
        String link = find(html, "href=\"(FrmPCarRegistration\\.export\\?[^\"]+)\"").replace("&amp;", "&");
        Sheet sheet = sheet(TestEnv.page(link));
        assertEquals("车牌号", sheet.getCell(1, 0).getContents());
        assertEquals("闽A12345", sheet.getCell(1, 1).getContents());
        // Each export writes one s_history entry.
        assertEquals(1, count("select * from s_history where Log_ like '%执行了车辆导出'"));
    }

    @Test
    public void exportGroupDifferences() throws Exception {
        group();
        insertCar(GROUP, "G1", "闽A12345", 2, 0);
        insertCar(TestEnv.CORP, "S1", "闽A12345", 2, 0);
        // The group's car and the sub-corp's car share a plate and differ in plate_name_, which
        // gives the difference search something to report.
        TestEnv.sql("update p_car_registration set plate_name_='张三' where car_no_='S1'");
        IHandle handle = TestEnv.handle(GROUP, GROUP_USER);
        // The service runs as the group user and returns an export key, and the export page reads
        // its result by that key.
        ServiceSign search = new ServiceSign("SvrPCarRegistration.searchDifferences").callLocal(handle, new DataRow());
        assertTrue(search.isOk(), search.message());
        Sheet sheet = sheet(TestEnv.pageAs(GROUP, GROUP_USER, "FrmPCarRegistration.exportDiff?exportKey=" + search.getExportKey()));
        // The exported sheet holds three rows for this one differing plate.
        assertEquals(3, sheet.getRows());
        assertEquals(1, count("select * from s_history where Log_ like '%执行了车辆差异数据导出'"));
    }

    // with a licence image the scan becomes the car's attachment
    @Test
    public void addCarWithAndWithoutImage() throws Exception {
        String html = TestEnv.page("FrmPCarRegistration.append2").getContentAsString();
        String carNo = find(html, "batchSave\\(&quot;(\\d+)&quot;\\)");
        // The scan is uploaded against the fresh car number before the car is saved. The answer's
        // object_id_ is then passed to the save.
        MockHttpServletResponse upload = TestEnv.upload("FrmVehicleEnclosure.ocrScan_new?objType=4&type=7&upType=add&objCode="
                + carNo + "&corpNoWant=" + TestEnv.CORP, "file", "front.png", new byte[] { 1, 2, 3 });
        String objectId = JsonParser.parseString(upload.getContentAsString()).getAsJsonObject().get("object_id_").getAsString();
        JsonObject head = new JsonObject();
        head.addProperty("car_no_", carNo);
        head.addProperty("car_num_", "闽A12345");
        head.addProperty("vehicle_fabric_", "1");
        // object_id_4 links the upload to the car. After the save, one p_accessory row of
        // obj_type_ 4 and status 0 exists.
        head.addProperty("object_id_4", objectId);
        assertTrue(save("SvrPCarRegistration.append2", head).get("ok").getAsBoolean());
        assertEquals(carNo, car("闽A12345").getString("car_no_"));
        assertEquals(1, count("select * from p_accessory where obj_code_='" + carNo + "' and obj_type_=4 and status_=0"));

        assertTrue(addCar("闽A54321").get("ok").getAsBoolean());
        DataRow row = car("闽A54321");
        // A car saved without a status gets status_ 2 and the default energy type that setUp's
        // category provides.
        assertEquals(2, row.getInt("status_"));
        assertEquals("10020001", row.getString("car_energy_type_"));
        html = TestEnv.page("FrmPCarRegistration").getContentAsString();
        assertTrue(html.contains("闽A12345") && html.contains("闽A54321"));
    }

    // the checks of the save
    @Test
    public void addRefusesBadInput() throws Exception {
        // Each answer shows which check refuses the plate: empty, then a length of 7 or 8, then
        // the province prefix, then the chip number shape and the car length format.
        assertEquals("车牌号 不能为空", addCar("").get("message").getAsString());
        assertEquals("车牌号长度必须是7位或8位", addCar("闽A123").get("message").getAsString());
        JsonObject answer = addCar("XA12345");
        assertFalse(answer.get("ok").getAsBoolean());
        assertEquals("车牌号省份简称 X 有误，请核对车牌号并修改", answer.get("message").getAsString());
        assertEquals("证芯号前后为*，中间为长度为13位的编号", addCar("闽A12345", "chip_no_", "*123*").get("message").getAsString());
        assertEquals("车长支持2位整数保留3位小数", addCar("闽A12345", "car_length_", "123").get("message").getAsString());
        assertTrue(addCar("闽A12345").get("ok").getAsBoolean());
        // The duplicate check ignores letter case, so a lower-case a collides with the stored
        // plate.
        assertEquals("车牌号 闽A12345 在当前帐套中已存在，不允许重复添加", addCar("闽a12345").get("message").getAsString());
        // Only the one valid car was stored; every refused save left nothing behind.
        assertEquals(1, count("select * from p_car_registration"));
    }

    @Test
    public void detailPage() throws Exception {
        addCar("闽A12345", "plate_name_", "张三");
        // Two settlements for the car that differ in status_. The detail page lists RS001 and
        // omits RS002.
        TestEnv.sql("insert into p_repair_settle (corp_no_, tb_no_, car_num_, tb_type_, status_, amount_, send_repair_time_)"
                + " values ('%s', 'RS001', '闽A12345', '更换轮胎', 1, 800, '2026-11-02 10:00:00'),"
                + " ('%s', 'RS002', '闽A12345', '保养', 2, 100, '2026-11-03 10:00:00')", TestEnv.CORP, TestEnv.CORP);
        String html = TestEnv.page("FrmPCarRegistration.modify?carNum=闽A12345").getContentAsString();
        assertTrue(html.contains("闽A12345") && html.contains("<span class=\"lineValue\">张三</span>"));
        // the repair settlement is the car's 维保 action, the voided one is not
        assertTrue(html.contains("RS001") && html.contains("维保") && !html.contains("RS002"));
        assertTrue(html.contains("FrmRepairSettle.modify?tbNo=RS001"));
        // An unknown plate shows the not-found message instead of a detail page.
        html = TestEnv.page("FrmPCarRegistration.modify?carNum=闽A99999").getContentAsString();
        assertTrue(html.contains("车辆 闽A99999 不存在或您没权限查看"));
    }

    @Test
    public void editLicenceDocuments() throws Exception {
        // The save answer's records carry the stored car_no_, which the licence pages need.
        String carNo = addCar("闽A12345").getAsJsonArray("records").get(0).getAsJsonObject().get("car_no_").getAsString();
        String html = TestEnv.page("FrmPCarRegistration.wayLicense?carNum=闽A12345&carNo=" + carNo).getContentAsString();
        assertTrue(html.contains("name=\"license_no_\"") && html.contains("FrmVehicleEnclosure.ocrScan_new"));
        JsonObject head = new JsonObject();
        head.addProperty("car_no_", carNo);
        head.addProperty("car_num_", "闽A12345");
        head.addProperty("license_no_", "闽交运350100");
        head.addProperty("certificate_organ_", "福州运管");
        head.addProperty("trans_lic_years_", "2");
        // Only the display name of the car type is posted, and the drive-licence page later shows
        // that text.
        head.addProperty("car_type__name", "重型货车");
        // sort_ is set before the licence save so the next assertions show that the save leaves it
        // unchanged.
        TestEnv.sql("update p_car_registration set sort_=5");
        assertTrue(save("SvrPCarRegistration.saveCarcertificateNew", head).get("ok").getAsBoolean());
        DataRow row = car("闽A12345");
        assertEquals(5, row.getInt("sort_"));
        assertEquals("闽交运350100", row.getString("license_no_"));
        assertEquals(2, row.getInt("trans_lic_years_"));
        html = TestEnv.page("FrmPCarRegistration.modify?carNum=闽A12345").getContentAsString();
        assertTrue(html.contains("闽交运350100"));
        html = TestEnv.page("FrmPCarRegistration.driveLicense?carNum=闽A12345&carNo=" + carNo).getContentAsString();
        assertTrue(html.contains("value=\"重型货车\""));
        // The licence save applies the same plate length check as the add.
        head.addProperty("car_num_", "闽A1234");
        assertEquals("车牌号长度必须是7位或8位", save("SvrPCarRegistration.saveCarcertificateNew", head).get("message").getAsString());
        // An unknown plate on the drive-licence page gives a not-found message.
        html = TestEnv.page("FrmPCarRegistration.driveLicense?carNum=闽A99999&carNo=X").getContentAsString();
        assertTrue(html.contains("未查询到车牌号为 闽A99999 的车辆信息"));
    }

    @Test
    public void fleetStatusAndOwnership() throws Exception {
        String carNo = addCar("闽A12345").getAsJsonArray("records").get(0).getAsJsonObject().get("car_no_").getAsString();
        String html = TestEnv.page("FrmPCarRegistration.otherLicense?carNum=闽A12345&carNo=" + carNo).getContentAsString();
        // This edit page offers the fleet picker and the status field.
        assertTrue(html.contains("showFleetDialog") && html.contains("name=\"status_\""));
        JsonObject head = new JsonObject();
        head.addProperty("car_no_", carNo);
        head.addProperty("car_num_", "闽A12345");
        // Only the fleet's display name is posted, and the stopped tab later shows that name next
        // to the car.
        head.addProperty("fleet_num__name", "车队甲");
        head.addProperty("status_", "4");
        head.addProperty("affiliated_type_", "0");
        head.addProperty("acquisition_status_", "1");
        head.addProperty("remark_", "停运");
        assertTrue(save("SvrPCarRegistration.saveCarcertificateNew", head).get("ok").getAsBoolean());
        DataRow row = car("闽A12345");
        assertEquals(4, row.getInt("status_"));
        assertEquals(0, row.getInt("affiliated_type_"));
        // 贷款 of an own car is a 借贷车
        assertEquals(1, row.getInt("cost_type_"));
        html = TestEnv.page("FrmPCarRegistration.modify?carNum=闽A12345").getContentAsString();
        assertTrue(html.contains("已停用") && html.contains("停运"));
        html = TestEnv.page("FrmPCarRegistration", "tabs", "4", "submit", "search").getContentAsString();
        assertTrue(html.contains("车队甲") && html.contains("闽A12345"));
        // After the type changes to 0, tab 1 no longer lists the car.
        html = TestEnv.page("FrmPCarRegistration", "tabs", "1", "submit", "search").getContentAsString();
        assertFalse(html.contains("闽A12345"));
    }

    @Test
    public void ownershipAcrossSubCompanies() throws Exception {
        group();
        // The same plate in the group and in both sub corps, all with affiliated type 2.
        insertCar(GROUP, "G1", "闽A12345", 2, 2);
        insertCar(TestEnv.CORP, "S1", "闽A12345", 2, 2);
        insertCar(TestEnv.CORP2, "S2", "闽A12345", 2, 2);
        // The group's view lists each sub corp's copy and wires its save to
        // FrmPCarRegistration.saveData.
        String html = TestEnv.pageAs(GROUP, GROUP_USER, "FrmPCarRegistration.acquisitionInformation?carNum=闽A12345&carNo=G1")
                .getContentAsString();
        assertTrue(html.contains(TestEnv.CORP) && html.contains(TestEnv.CORP2)
                && html.contains("saveTran(&#39;FrmPCarRegistration.saveData&#39;"), html);
        // The payload names the plate in head and one record per corp to change. CORP2 is absent,
        // so its copy keeps type 2.
        String data = "{\"head\":{\"car_num_\":\"闽A12345\"},\"records\":[{\"corp_no_\":\"" + TestEnv.CORP
                + "\",\"affiliated_type_\":\"1\",\"acquisition_status_\":\"0\"}]}";
        JsonObject answer = JsonParser.parseString(TestEnv.pageAs(GROUP, GROUP_USER, "FrmPCarRegistration.saveData",
                "data", data).getContentAsString()).getAsJsonObject();
        assertEquals("保存成功", answer.get("message").getAsString());
        assertEquals(1, car("闽A12345").getInt("affiliated_type_"));
        assertEquals(2, car(TestEnv.CORP2, "闽A12345").getInt("affiliated_type_"));
        // 租赁 in a second company is refused
        data = data.replace(TestEnv.CORP, TestEnv.CORP2).replace("}]}", "},{\"corp_no_\":\"" + TestEnv.CORP
                + "\",\"affiliated_type_\":\"1\",\"acquisition_status_\":\"0\"}]}");
        // The second payload gives type 1 to both sub corps, and the save refuses it.
        answer = JsonParser.parseString(TestEnv.pageAs(GROUP, GROUP_USER, "FrmPCarRegistration.saveData", "data", data)
                .getContentAsString()).getAsJsonObject();
        assertEquals("保存失败，业务中心模式下不允许将车辆在多个公司的经营类型设置为租赁状态", answer.get("message").getAsString());
        // As a plain sub corp, the page refuses and points to the business centre.
        html = TestEnv.page("FrmPCarRegistration.acquisitionInformation?carNum=闽A12345&carNo=S1").getContentAsString();
        assertTrue(html.contains("当前帐套 100001 不是业务中心帐套，请前往业务中心执行该操作"));
    }

    @Test
    public void importRowByRow() throws Exception {
        // A full 30-cell row matching IMPORT_COLUMNS, with unused cells left empty.
        String[] first = new String[30];
        java.util.Arrays.fill(first, "");
        first[0] = "车队A";
        first[1] = "闽A12345";
        first[5] = "货车头";
        first[18] = "自有";
        first[19] = "其他";
        first[22] = "贷款";
        first[27] = "解放J6";
        String[] second = { "车队A", "闽A54321", "", "", "", "挂车厢" };
        // The third row has no fleet name, so that one row fails while the others import.
        String[] third = { "", "闽A67890", "", "", "", "挂车厢" };
        String html = TestEnv.upload("FrmPCarRegistration.importExcel2", "file", "cars.xls", xls(first, second, third))
                .getContentAsString();
        // The summary counts 3 rows: 2 imported and 1 failed.
        assertTrue(html.contains("共 3 行，成功 2 行，失败 1 行"));
        assertTrue(html.contains("车队名称不允许为空，请检查"));
        DataRow row = car("闽A12345");
        // the imported ownership, acquisition, GPS platform and model reach the car
        assertEquals(0, row.getInt("affiliated_type_"));
        assertEquals(1, row.getInt("acquisition_status_"));
        assertEquals("其他", row.getString("gps_platform_"));
        assertEquals("解放J6", row.getString("model_number_"));
        // Both imported cars share the fleet code from the name 车队A, and exactly one dept row
        // holds it.
        assertEquals(row.getString("fleet_num_"), car("闽A54321").getString("fleet_num_"));
        assertEquals(1, count("select * from dept where Name_='车队A' and Code_='" + row.getString("fleet_num_") + "'"));
        // One import log row is written for the whole file.
        assertEquals(1, count("select * from p_import_log where import_type_=1"));
        // Importing a plate that already exists is refused.
        html = TestEnv.upload("FrmPCarRegistration.importExcel2", "file", "cars.xls", xls(second)).getContentAsString();
        assertTrue(html.contains("【闽A54321】此车辆已在本企业中存在，不允许重复导入！"));
    }

    @Test
    public void legacyImportAndResultExport() throws Exception {
        String[] first = { "车队A", "闽A12345" };
        String[] second = { "车队A", "闽A54321" };
        // The legacy import uses the field file1 and importFile=true, and its first row appears
        // again as the third row of the file.
        String html = TestEnv.upload("FrmPCarRegistration.importExcel", "file1", "cars.xls", xls(first, second, first),
                "importFile", "true").getContentAsString();
        assertTrue(html.contains("车辆：【闽A12345】，导入成功！") && !html.contains("导入失败"));
        assertEquals(2, count("select * from p_car_registration"));
        Sheet sheet = sheet(TestEnv.page("FrmPCarRegistration.resultExport?type=success"));
        // The success sheet holds the header and the two stored plates; cell (1,2) is the second
        // stored one.
        assertEquals(3, sheet.getRows());
        assertEquals("闽A54321", sheet.getCell(1, 2).getContents());
        // the plate given twice in the file is ignored once
        assertEquals("闽A12345", sheet(TestEnv.page("FrmPCarRegistration.resultExport?type=ignore")).getCell(1, 1).getContents());

        // one known plate: nothing of the file is stored
        String[] third = { "车队A", "闽A67890" };
        // The file holds one new plate and one known plate. The known plate rejects the whole
        // file, so the count stays 2.
        html = TestEnv.upload("FrmPCarRegistration.importExcel", "file1", "cars.xls", xls(third, first), "importFile", "true")
                .getContentAsString();
        assertTrue(html.contains("【闽A12345】此车辆已在本企业中存在，不允许重复导入！"));
        assertEquals(2, count("select * from p_car_registration"));
        // The fail sheet has three rows for this two-line file.
        assertEquals(3, sheet(TestEnv.page("FrmPCarRegistration.resultExport?type=fail")).getRows());
        // A .xlsx name is refused before its content is read.
        html = TestEnv.upload("FrmPCarRegistration.importExcel", "file1", "cars.xlsx", new byte[] { 1 }, "importFile", "true")
                .getContentAsString();
        assertTrue(html.contains("不支持该格式文件导入，请使用.xls类的Excel文件"));
    }

    @Test
    public void carTotalsPerCompany() throws Exception {
        // A separate corp with its own user, so the totals cover only the four cars seeded here.
        TestEnv.sql("insert into our_info (CorpNo_, ShortName_, Name_) values ('222018', '示范物流', '示范物流有限公司')");
        TestEnv.sql("insert into s_userinfo (CorpNo_, Code_, Name_) values ('222018', '22201801', '赵六')");
        insertCar("222018", "C1", "闽A00001", 2, 2);
        insertCar("222018", "C2", "闽A00002", 2, 0);
        insertCar("222018", "C3", "闽A00003", 2, 0);
        insertCar("222018", "C4", "闽A00004", 4, 0);
        // The list for this corp links to the statistics page.
        assertTrue(TestEnv.pageAs("222018", "22201801", "FrmPCarRegistration").getContentAsString()
                .contains("FrmPCarRegistration.statisticsCar"));
        String html = TestEnv.pageAs("222018", "22201801", "FrmPCarRegistration.statisticsCar").getContentAsString();
        // Of the four cars, C4 has status 4 and is excluded. Among the rest, type 2 gives
        // attachment_num_ 1 (C1), type 0 gives own_num_ 2 (C2 and C3), and sum_num_ is 3.
        assertTrue(html.contains("<span>示范物流</span></td><td role=\"corp_no_\"><span>222018</span></td>"
                + "<td role=\"attachment_num_\"><span>1</span></td><td role=\"own_num_\"><span>2</span></td>"
                + "<td role=\"sum_num_\"><span>3</span></td>"), html);
    }

    // without a plugin these answer that the function is still being developed
    @Test
    public void pluginOnlyPages() throws Exception {
        // Each plugin page redirects to the list, and the next list visit shows the notice.
        for (String page : new String[] { "groupCarCheck", "syncToOrderCorp", "batchAllowToTrafficBureau" }) {
            assertEquals("FrmPCarRegistration", TestEnv.page("FrmPCarRegistration." + page).getRedirectedUrl());
            assertTrue(TestEnv.page("FrmPCarRegistration").getContentAsString().contains(">功能还在开发中！<"));
        }
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("to_traffic_bureau_", true);
        // The batch traffic-bureau service still answers ok without a plugin.
        assertTrue(new ServiceSign("SvrPCarRegistration.batchUpdateToTrafficBureau").callLocal(TestEnv.handle(), dataIn).isOk());
    }
}
