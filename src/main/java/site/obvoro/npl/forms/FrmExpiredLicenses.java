/*
 * Renders one page listing either vehicles or drivers whose licences expire next month, switching
 * between them by a tab value kept in the user's form buffer. execute() first picks the tab, then
 * builds a search form whose licence-type dropdown depends on that tab. It copies the chosen type
 * into license_type_ and calls the matching local service with the whole search row. The service's
 * dataOut feeds a grid whose columns also depend on the tab. A failed call replaces the page
 * content with the service message instead of a grid.
 */
package site.obvoro.npl.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.npl.FplServices;

/**
 * 下月证件到期的车辆(tab 0)与司机(tab 1)，司机资料与车辆资料页面都链接到此页
 */
@Webform(module = "FrmCarManager", name = "下月证件到期", group = MenuGroupEnum.基本设置)
@Description("查看下月证件到期的车辆与司机")
@Component
@Scope("prototype")
public class FrmExpiredLicenses extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UISheetHelp help = new UISheetHelp(jspPage.getToolBar(this));
        help.addLine("查看证件在下个月内到期的车辆与司机");

        // The buffer is opened for this user and form and is closed when the try block ends; any
        // tab value other than "1", including none, selects the vehicle tab.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmExpiredLicenses")) {
            // 司机资料页面在缓存中写入 tab=1，车辆资料页面以参数 tab=0 链接
            boolean driverTab = "1".equals(jspPage.getValue(buff, "tab"));
            // LinkedHashMap keeps insertion order so 全部 (code 0) shows first. The same code means
            // a different licence per tab: for example, 2 is 驾驶证 on the driver tab but 道路运输证 on
            // the vehicle tab.
            Map<String, String> licenseMap = new LinkedHashMap<>();
            licenseMap.put("0", "全部");
            if (driverTab) {
                header.addLeftMenu("FrmCorpDriver", "司机资料管理");
                header.setPageTitle("下月证件到期司机");
                licenseMap.put("1", "身份证");
                licenseMap.put("2", "驾驶证");
                licenseMap.put("3", "从业资格证");
            } else {
                header.addLeftMenu("FrmPCarRegistration", "车辆资料管理");
                header.setPageTitle("下月证件到期车辆");
                licenseMap.put("1", "行驶证");
                licenseMap.put("2", "道路运输证");
            }

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            // Seeds the form row with the tab chosen above, as "1" or "0", so the tabs block shows
            // the current page's tab.
            search.dataRow(DataRow.of("tab", driverTab ? "1" : "0"));
            search.action("FrmExpiredLicenses");
            SsrFormStyleDefault style = search.defaultStyle();
            Map<String, String> tabsMap = new LinkedHashMap<>();
            tabsMap.put("0", "车辆");
            tabsMap.put("1", "司机");
            search.addBlock(new SsrFormStyleExtends().getTabs("tab")).toMap(tabsMap);
            // 两个页签的证件类型各自记忆
            String licenseField = driverTab ? "driver_license_type_" : "car_license_type_";
            search.addBlock(style.getString("证件类型", licenseField).toMap(licenseMap));
            search.addBlock(style.getSearchTextButton().field("SearchText_"));
            search.readAll(getRequest(), "submit");
            // Copies the tab-specific field into one shared license_type_ in the row sent to the
            // service; for example, a driver search for 驾驶证 sends license_type_=2.
            search.dataRow().setValue("license_type_", search.dataRow().getInt(licenseField));

            // callLocal runs the chosen service in this process with the whole search row,
            // including tab, SearchText_ and license_type_, and returns a sign carrying the
            // outcome.
            ServiceSign svr = driverTab
                    ? FplServices.SvrDriverDetalis.searchNextMonthExpiredDrivers.callLocal(this, search.dataRow())
                    : FplServices.SvrPCarRegistration.searchNextMonthExpiredCars.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            // The grid binds directly to the service's dataOut, so the field names below must
            // match the column names the service returns.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());
            new ItField(grid);
            if (driverTab) {
                new StringField(grid, "司机姓名", "name_", 4);
                new StringField(grid, "司机号码", "phone_num_", 5);
            } else {
                new StringField(grid, "车牌号", "car_num_", 5);
            }
            new StringField(grid, "证件类型", "license_type_", 4);
            new StringField(grid, "发证日期", "issue_time_", 6);
            new StringField(grid, "到期日期", "expire_time_", 6);
            if (driverTab) {
                // Only driver rows get an action link; it opens FrmCorpDriver.modify with the
                // row's phone_num_ passed as phoneNum.
                OperaField opera = new OperaField(grid, "操作", 3);
                opera.setValue("内容");
                opera.createUrl((row, url) -> url.setSite("FrmCorpDriver.modify").putParam("phoneNum", row.getString("phone_num_")));
            }
        }
        return jspPage;
    }
}
