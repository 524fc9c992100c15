package site.obvoro.npl.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.fpl.sync.entity.BaseCarInfoEntity;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.npl.FplServices;
import site.obvoro.npl.entity.TrailerBindingRecordEntity;

/**
 * Prototype scope gives each lookup its own form instance.
 */
@Webform(module = "FrmCarManager", name = "车辆资料管理", group = MenuGroupEnum.基本设置)
@Description("车辆管理基本信息")
@Component
@Permission("logistics.data.car")
@Scope("prototype")
public class FrmPCarRegistration extends CustomForm implements IimportExcel {

    /**
     * 车头挂车绑定历史
     */
    public IPage carHeadBodyBindingHistory() {
        var page = new UICustomPage(this);
        var Toolbar = page.getToolBar(this);
        var SectioHelp1 = new UISheetHelp(Toolbar);
        SectioHelp1.addLine("车头挂车绑定历史");

        var carNum = getRequest().getParameter("carNum");

        // 头部标头
        var Header = page.getHeader();
        Header.addLeftMenu("FrmPCarRegistration.carHeadBodyBinding?carNum=" + carNum, "车头挂车绑定管理");
        Header.setPageTitle("车头挂车绑定历史");

        // 打开车辆绑定记录
        var bindSet = FplServices.SvrCarHeadBodyBinding.searchRecord.callLocal(this,
                DataRow.of("car_num_", carNum));
        // On a failed lookup only the message is shown, with no list.
        if (bindSet.isFail()) {
            return page.setMessage(bindSet.message());
        }

        if (isPhone()) {
            var chunk = new VuiChunk(page.getContent());
            chunk.dataSet(bindSet.dataOut());
            SsrBlockStyleDefault style1 = chunk.defaultStyle();
            var block1 = new VuiBlock310101(chunk);
            block1.slot0(style1.getIt());
            block1.slot1(style1.getRowString2("货车头车牌", "car_num_"));
            block1.slot2(style1.getRowString2("绑定挂车车牌", "trailer_num_"));

            var block2 = new VuiBlock2101(chunk);
            block2.slot0(style1.getRowString2("操作日期", "create_time_"));
            block2.slot1(style1.getRowNumber("操作", "action_")
                    .toList(TrailerBindingRecordEntity.TrailerAction.values()));

            var block3 = new VuiBlock2101(chunk);
            block3.slot1(style1.getRowString2("备注", "remark_"));
        } else {
            var grid = page.createGrid(page.getContent(), bindSet.dataOut());
            var it = new ItField(grid);
            var carHeadNum = new StringField(grid, "货车头车牌", "car_num_", 5);
            var carBodyNum = new StringField(grid, "绑定车辆", "trailer_num_", 5);
            var updateTime = new DateField(grid, "操作日期", "create_time_", 5);
            var action = new RadioField(grid, "操作", "action_", 2)
                    .add(TrailerBindingRecordEntity.TrailerAction.values());
            var remark = new StringField(grid, "备注", "remark_", 6);
        }

        return page;
    }

    // 车头挂车绑定新增
    public IPage carHeadBodyBindingAppend() {
        var page = new UICustomPage(this);
        String carNum = getRequest().getParameter("carNum");
        if (Utils.isEmpty(carNum)) {
            return page.setMessage("车牌号 不允许为空");
        }

        // 查询车辆资料
        var svr = FplServices.SvrPCarRegistration.downloadCarNo.callLocal(this,
                DataRow.of("car_num_", carNum));
        if (svr.isFail()) {
            return page.setMessage(svr.message());
        }
        // A successful call with no rows means the plate is not registered, and there is nothing
        // to bind.
        if ((svr.dataOut().eof())) {
            return page.setMessage(String.format("未查询到车辆 %s 的信息", carNum));
        }
        DataRow current = svr.dataOut().current();
        BaseCarInfoEntity.VehicleFabric vehicleFabric = (BaseCarInfoEntity.VehicleFabric) current.getEnum("vehicle_fabric_",
                BaseCarInfoEntity.VehicleFabric.class);

        // 获取货车头还是挂车 ，决定新增页面 查询货车头还是挂车
        String carFabric = "新增挂车绑定";
        boolean ifHead = false;
        // Only a trailer body (挂车厢) switches the page to searching truck heads. Every other
        // structure value, including 货车头, leads to a trailer search.
        if (vehicleFabric == BaseCarInfoEntity.VehicleFabric.挂车厢) {
            carFabric = "新增车头绑定";
            ifHead = true;
        }

        var header = page.getHeader();
        header.addLeftMenu(String.format("FrmPCarRegistration.carHeadBodyBinding?carNum=%s", carNum), "车头挂车绑定管理");
        header.setPageTitle(carFabric);

        // 提示
        var Toolbar = page.getToolBar(this);
        var Section0 = new UISheetHelp(Toolbar);
        Section0.addLine(carFabric);

        // 搜索框
        try (var buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmPCarRegistration.carHeadBodyBindingAppend")) {

            var search = page.createSearch(buff);
            // 设置默认搜索条数
            search.current().setValue("maxRecord", 500);
            var carNum_ = new StringField(search, "车牌号", "car_num_");
            var maxRecord = new StringField(search, "载入笔数", "maxRecord");
            var queryBtn = new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            DataSet dataSet = new DataSet();
            if (ifHead) {
                // 将车牌号码赋到车头车牌上
                search.current().setValue("car_head_num_", search.current().getString("car_num_"));
                var headOpen = FplServices.SvrPCarRegistration.getCarHead.callLocal(this, search.current());
                if (headOpen.isFail()) {
                    return page.setMessage(headOpen.message());
                }
                dataSet = headOpen.dataOut();
            } else {
                // 将车牌号码赋到挂车车牌上
                search.current().setValue("car_body_num_", search.current().getString("car_num_"));
                var bodyOpen = FplServices.SvrPCarRegistration.getCarBody.callLocal(this, search.current());
                if (bodyOpen.isFail()) {
                    return page.setMessage(bodyOpen.message());
                }
                dataSet = bodyOpen.dataOut();
            }
            var grid = page.createGrid(page.getContent(), dataSet);
            var it = new ItField(grid);
            var _CarNum = new StringField(grid, "车牌号", "car_num_", 6);
            var _vehicleFabric = new RadioField(grid, "车辆结构", "vehicle_fabric_", 4)
                    .add(BaseCarInfoEntity.VehicleFabric.values());
            var oper = new OperaField(grid, "操作", 3);
            oper.setValue("绑定").setShortName("");
            // Each row's plate becomes bindingNum, and the page's carNum is passed along so the
            // save step knows which vehicle to bind it to.
            oper.createUrl((ds, url) -> {
                return url
                        .setSite("FrmPCarRegistration.carHeadBodyBindingAppendMiddle")
                        .putParam("bindingNum", ds.getString("car_num_"))
                        .putParam("carNum", carNum);
            });

            // Only phones get this two-line layout. Other clients keep the grid's column order.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, oper);
                grid.addLine().addItem(_CarNum, _vehicleFabric).setTable(true);
            }

            // The message is left here by carHeadBodyBindingAppendMiddle after a failed save.
            // Clearing it shows it only once.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return page;
    }

    // 修改车头挂车绑定 ，需要传递 bindingNum 绑定车辆的车牌号码
    public IPage carHeadBodyBindingModify() {
        var page = new UICustomPage(this);
        String carNum = getRequest().getParameter("carNum");
        String bindingNum = getRequest().getParameter("bindingNum");
        if (Utils.isEmpty(carNum)) {
            return page.setMessage("车牌号 不允许为空");
        }
        if (Utils.isEmpty(bindingNum)) {
            return page.setMessage("绑定车牌号 不允许为空");
        }
        // 提示
        var Toolbar = page.getToolBar(this);
        var Section0 = new UISheetHelp(Toolbar);
        Section0.addLine("修改车辆绑定记录");

        try (var buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmPCarRegistration.carHeadBodyBindingModify")) {
            String source = page.getValue(buff, "source");

            var header = page.getHeader();
            // With no stored source page, the back link leads to the binding management page for
            // this vehicle.
            if (Utils.isEmpty(source)) {
                header.addLeftMenu(String.format("FrmPCarRegistration.carHeadBodyBinding?carNum=%s", carNum), "车头挂车绑定管理");
            } else {
                header.addLeftMenu(source, "上级页面");
            }
            header.setPageTitle("修改车辆绑定记录");

            // 先根据 carNum 、 bindingNum 查询表中相关信息
            var down = FplServices.SvrCarHeadBodyBinding.download.callLocal(this,
                    DataRow.of("car_num_", carNum, "binding_num_", bindingNum));
            if (down.isFail()) {
                return page.setMessage(down.message());
            }

            var form = page.createForm();
            form.setCssClass("modify");
            // The form is filled from the head of the download result, not from a data row.
            form.setRecord(down.dataOut().head());
            var carNum_ = new StringField(form, "车牌号", "car_num_");
            carNum_.setReadonly(true);

            // When no binding record is found, only the plate, remark and current-use fields are
            // shown.
            if (!down.dataOut().eof()) {
                // 车头车辆，如果 ifHead 为true 则说明是货车头，显示 绑定挂车
                var ifHead = false;
                {
                    var vehicleFabric = (BaseCarInfoEntity.VehicleFabric) down.dataOut().getEnum("vehicle_fabric_",
                            BaseCarInfoEntity.VehicleFabric.class);
                    // This is the reverse of the append page: a truck head (货车头) picks a trailer,
                    // and every other structure picks a head.
                    if (vehicleFabric == BaseCarInfoEntity.VehicleFabric.货车头) {
                        ifHead = true;
                    }
                }
                // This copies the bound plate into the name half of the binding_no_ code/name
                // field, so the currently bound vehicle is shown before a new one is chosen.
                form.current().setValue("binding_no__name", form.current().getString("binding_num_"));
                var vehicleFabric = new OptionField(form, "车辆结构", "vehicle_fabric_")
                        .copyValues(BaseCarInfoEntity.VehicleFabric.values()).setReadonly(true);

                // 判断是 修改的货车头还是挂车，来判断是绑定还是获取
                if (ifHead) {
                    // 绑定挂车
                    var fdDriverNo = new CodeNameField(form, "绑定车辆", "binding_no_");
                    fdDriverNo.setRequired(true);
                    fdDriverNo.setReadonly(true);
                    fdDriverNo.setPlaceholder("请点击获取挂车");
                    fdDriverNo.setDialog("showCarBodyDialog");
                } else {
                    // 获取车头
                    var fdDriverNo = new CodeNameField(form, "绑定车辆", "binding_no_");
                    fdDriverNo.setRequired(true);
                    fdDriverNo.setReadonly(true);
                    fdDriverNo.setPlaceholder("请点击获取车头");
                    fdDriverNo.setDialog("showCarHeadDialog");
                }
            }

            var remard = new TextAreaField(form, "备注", "remark_");
            remard.setPlaceholder("请输入备注");
            var currentUsing = new BooleanField(form, "当前使用", "current_binding_");
            form.readAll();

            var buttonBar = page.getFooter();
            // The 'modify' argument comes back as the opera parameter that triggers the save
            // below.
            buttonBar.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));

            if ("modify".equals(getRequest().getParameter("opera"))) {
                DataRow row = form.current();
                // The picked vehicle's name and code move into binding_car_num_ and
                // binding_car_no_. binding_num_ is reset to the bindingNum from the request, so
                // the record being changed is named by its old plate.
                row.setValue("binding_car_num_", row.getString("binding_no__name"));
                row.setValue("binding_car_no_", row.getString("binding_no_"));
                row.setValue("binding_num_", bindingNum);

                row.setValue("source_", TrailerBindingRecordEntity.TrailerSource.车辆资料维护);
                var svr = FplServices.SvrCarHeadBodyBinding.modify.callLocal(this, form.current());
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "FrmPCarRegistration.carHeadBodyBindingModify")
                            .put("carNum", carNum)
                            .put("bindingNum", bindingNum);
                } else {
                    buff.setValue("msg", "修改成功");
                    // On success the page reloads with the newly bound plate as bindingNum, so it
                    // downloads the updated record. On failure the old bindingNum is kept.
                    return new RedirectPage(this, "FrmPCarRegistration.carHeadBodyBindingModify")
                            .put("carNum", carNum)
                            .put("bindingNum", row.getString("binding_no__name"));
                }
            }

            // The message is shown once and then cleared, so a later plain visit does not repeat
            // it.
            String msg = page.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return page;
    }

    // 车头挂车绑定保存
    public IPage carHeadBodyBindingAppendMiddle() {
        // This method never renders a page. Every path saves and then redirects.
        DataRow row = new DataRow();
        String carNum = getRequest().getParameter("carNum");
        String bindingNum = getRequest().getParameter("bindingNum");
        row.setValue("source_", TrailerBindingRecordEntity.TrailerSource.车辆资料维护);
        row.setValue("car_num_", carNum);
        row.setValue("binding_num_", bindingNum);
        // A binding created from this screen is always marked as currently in use.
        row.setValue("current_binding_", true);

        // The failure message goes into the append page's buffer and the success message into the
        // management page's buffer. Each redirect target reads "msg" under its own key, so
        // swapping them would lose the message.
        try (var buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmPCarRegistration.carHeadBodyBinding");
                var append = new MemoryBuffer(BufferType.getUserForm,
                        getUserCode(), "FrmPCarRegistration.carHeadBodyBindingAppend")) {
            var svr = FplServices.SvrCarHeadBodyBinding.append.callLocal(this, row);
            if (svr.isFail()) {
                append.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmPCarRegistration.carHeadBodyBindingAppend")
                        .put("carNum", carNum);
            } else {
                buff.setValue("msg", "新增成功");
                return new RedirectPage(this, "FrmPCarRegistration.carHeadBodyBinding")
                        .put("carNum", carNum);
            }
        }
    }

    // 切换绑定的当前使用状态
    public IPage carHeadBodyBindingUpdate() {
        // Both outcomes write to the buffer keyed by the binding management page and redirect
        // there, so the message is shown on that page.
        try (var buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmPCarRegistration.carHeadBodyBinding")) {
            var carNum = getRequest().getParameter("carNum");
            var bindingNum = getRequest().getParameter("bindingNum");
            // A missing or non-"true" parameter reads as false, so the row always carries the
            // opposite of the state the link reports. For example, currentBinding=true sends
            // false, and an absent parameter sends true.
            boolean currentBinding = Boolean.valueOf(getRequest().getParameter("currentBinding"));
            DataRow row = new DataRow()
                    .setValue("car_num_", carNum)
                    .setValue("binding_num_", bindingNum)
                    .setValue("current_binding_", !currentBinding)
                    .setValue("source_", TrailerBindingRecordEntity.TrailerSource.车辆资料维护);
            var open = FplServices.SvrCarHeadBodyBinding.modify.callLocal(this, row);
            if (open.isFail()) {
                buff.setValue("msg", open.message());
            } else {
                buff.setValue("msg", "操作成功");
            }
            return new RedirectPage(this, "FrmPCarRegistration.carHeadBodyBinding")
                    .put("carNum", carNum);
        }
    }

}
